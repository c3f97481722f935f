package app.device;

public class VersionComparator {
    /**
     * Compares dotted versions part by part as numbers, a missing part counting as 0: -1 when a is
     * older than b, 1 when newer, 0 when equal. For example "1.0.4" against "1.0.10" gives -1.
     */
    public int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        // Missing trailing parts count as 0, so "1.0" equals "1.0.0".
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // An empty or non-numeric part, as in "1..2" or "1.a", throws NumberFormatException.
            int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }
}
