package kd.epm.eb.olap.service.request;

/**
 * Switches of a rule calculation: whether the dimension views of the request are used
 * (analysis view) and whether the rules are filtered again by the request's scope.
 */
public class Options {

	private boolean analysisView = false;
	private boolean needFilterRule = true;

	public boolean isAnalysisView() {
		return analysisView;
	}

	public void setAnalysisView(boolean analysisView) {
		this.analysisView = analysisView;
	}

	public boolean isNeedFilterRule() {
		return needFilterRule;
	}

	public void setNeedFilterRule(boolean needFilterRule) {
		this.needFilterRule = needFilterRule;
	}
}
