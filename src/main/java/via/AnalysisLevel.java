package via;

/**
 * How far a reachability analysis goes, by its id: RoughAnalysis (0, the default) finds what
 * reaches the vulnerable elements' files or classes and searches the calls from the application's
 * entries; JS_FRONTEND (1) traces JavaScript calls to them; ReflectionAnalysis (2) also follows
 * reflection in Java.
 */
public enum AnalysisLevel {
    RoughAnalysis(0), JS_FRONTEND(1), ReflectionAnalysis(2);

    /**
     * This is the id that fromId matches and that the tests pass as the level.
     */
    public final int level;

    AnalysisLevel(int level) {
        this.level = level;
    }

    /**
     * The level of the id; an unknown id gives RoughAnalysis.
     */
    public static AnalysisLevel fromId(int id) {
        for (AnalysisLevel analysisLevel : values()) {
            if (analysisLevel.level == id) {
                return analysisLevel;
            }
        }
        // An id that no constant has, such as 5 or -1, falls back to the first level instead of
        // failing.
        return RoughAnalysis;
    }
}
