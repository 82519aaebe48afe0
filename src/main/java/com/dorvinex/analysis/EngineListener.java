package com.dorvinex.analysis;

/**
 * What an AnalysisEngine reports: started, each "info" line, and the final result.
 */
public interface EngineListener {
    void onEngineStarted();

    void onAnalysisInfo(EngineInfo lastInfo);

    void onAnalysisResult(EngineInfo lastInfo);
}
