// Script the project adds to every page (through include_proxy); nothing is needed by default.
