// Browser fixes for the editor pages (BWB, SAE); none are needed by default.
