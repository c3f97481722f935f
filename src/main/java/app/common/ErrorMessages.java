package app.common;

/** errInfo texts for the error codes the RD service answers with (RD service specification, error table). */
public class ErrorMessages {
    /**
     * Maps an RD service error code to its errInfo text. Any code not listed, including 0, gives
     * "Unknown error", so a new code needs its own case here.
     */
    public static String getMessage(int code) {
        switch (code) {
            case 100: return "Invalid PidOptions input. XML should strictly adhere to AUTH schema";
            case 110: return "Invalid value for fType";
            case 120: return "Invalid value for fCount";
            case 150: return "Invalid value for pidVer";
            case 160: return "Invalid value for timeout";
            case 170: return "Invalid value for posh";
            case 180: return "Face capture not supported";
            case 190: return "Invalid value for format";
            case 220: return "Invalid value for pType";
            case 230: return "Invalid value for pCount";
            case 270: return "Invalid value for env";
            case 700: return "Capture timed out";
            case 710: return "Being used by another application";
            case 720: return "Device not ready";
            case 730: return "Capture Failed";
            case 740: return "Device needs to be re-initialized";
            case 760: return "Iris capture not supported";
            case 780: return "RD Service needs to be updated";
            case 790: return "Handset is rooted";
            case 820: return "Internet not available";
            case 999: return "Internal error";
            // The only negative code in the table.
            case -1322: return "Invalid client key";
            default: return "Unknown error";
        }
    }
}
