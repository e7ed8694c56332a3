// Stand-in for the host SDK's cost manager: the cost of a project from its word counts and its cost model (see README: stubs/).
package com.peltetec.wssdk.costmodel;

import com.peltetec.wssdk.scoping.WSScopingConfiguration;
import com.peltetec.wssdk.scoping.WSScopingRange;
import com.peltetec.wssdk.workflow.WSProject;
import com.peltetec.wssdk.workflow.WSTask;
import host.Store;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class WSCostManager {
    public WSCostModel getCostModel(int id) { return Store.byId(Store.get().costModels, id); }

    public WSCostModel[] getCostModelsForScopingConfiguration(WSScopingConfiguration c) {
        List<WSCostModel> ret = new ArrayList<>();
        for (WSCostModel m : Store.get().costModels) if (m.getScopingConfiguration().equals(c)) ret.add(m);
        return ret.toArray(new WSCostModel[0]);
    }

    /** Words of the project's source files, all counted in the first range, at the model's price for the target locale. */
    public WSCostModelEvaluationResult evaluateCost(WSProject p) {
        WSCostModel model = p.getCostModel();
        if (model == null) return new WSCostModelEvaluationResult(0);
        WSLocaleCosts costs = model.getLocaleCosts(p.getTargetLocale());
        WSScopingRange range = model.getScopingConfiguration().getRanges(false)[0];
        double words = 0;
        for (WSTask t : p.getTasks()) {
            try {
                String text = new String(Files.readAllBytes(Store.get().aisFile(t.getSourcePath()).toPath()), "UTF-8");
                String plain = text.replaceAll("<[^>]*>", " ").trim();
                words += plain.isEmpty() ? 0 : plain.split("\\s+").length;
            } catch (IOException e) {
                // a missing source file counts no words
            }
        }
        return new WSCostModelEvaluationResult(costs == null ? 0 : words * costs.getFuzzyPrice(range));
    }
}
