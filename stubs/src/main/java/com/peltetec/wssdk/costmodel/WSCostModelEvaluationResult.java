// Stand-in for the host SDK's WSCostModelEvaluationResult (see README: stubs/).
package com.peltetec.wssdk.costmodel;

public class WSCostModelEvaluationResult {
    private final double total;

    public WSCostModelEvaluationResult(double total) { this.total = total; }

    public double getTotal() { return total; }
}
