package co.lantavio.motifitshared.common;

public enum HeartRateIntensityFormula {
    PERCENT_OF_MHR(0),
    KARVONEN(1);

    private int mId;

    HeartRateIntensityFormula(int id) {
        mId = id;
    }

    public int getId() { return mId; }

    /**
     * Given a formula, the current heart rate, the user's maximum heart rate and their resting heart
     * rate, calculate the intensity for the given heart rate.
     *
     * @param formula The formula to use when calculating intensity.
     * @param bpm The heart rate.
     * @param maximumHeartRate The maximum heart rate.
     * @param restingHeartRate The resting heart rate.
     * @return The heart rate intensity.
     */
    public static int calculateIntensity(HeartRateIntensityFormula formula, int bpm, int maximumHeartRate, int restingHeartRate) {
        // Example: bpm 150, max 200 gives 75 by percent of max. With resting 60, Karvonen gives 90
        // / 140 = 0.64, truncated to 64. If max equals resting, the float division gives Infinity,
        // which clamps to 100, or NaN, which casts to 0.
        float result;
        switch(formula) {
            case PERCENT_OF_MHR:
                result = (float) bpm / (float) maximumHeartRate;
                break;

            case KARVONEN:
                result = ((float) bpm - (float) restingHeartRate) / ((float) maximumHeartRate - (float) restingHeartRate);
                break;

            default:
                result = 0.0f;
                break;
        }

        // Clamp values to the range 0.0f to 1.0f.
        if (result > 1.0f) result = 1.0f;
        else if (result < 0.0f) result = 0.0f;

        // Return the values as an int (0 -> 100);
        return (int)(result * 100.0f);
    }

    /**
     * Any id other than 0 maps to KARVONEN, so unknown ids never fail.
     */
    public static HeartRateIntensityFormula fromId(int id) {
        switch(id) {
            case 0: return PERCENT_OF_MHR;
            default: return KARVONEN;
        }
    }
}
