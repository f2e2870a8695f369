package kd.epm.eb.spread.analyze;

/**
 * Marks a report plug-in whose data can be opened in quick analysis.
 */
public interface IQuickAnalyzeSupport {
}
