package com.huawei.agconnect.agcp

class GradleVersionTool {
    /**
     * Compares dotted versions part by part as numbers, a missing part counting as 0: negative,
     * 0 or positive. "3.6.0-alpha01" compares as 3.6.0.
     */
    static int compareVersion(String first, String second) {
        List<Integer> a = parts(first)
        List<Integer> b = parts(second)
        for (int i = 0; i < Math.max(a.size(), b.size()); i++) {
            int diff = (i < a.size() ? a[i] : 0) <=> (i < b.size() ? b[i] : 0)
            if (diff != 0) {
                return diff
            }
        }
        return 0
    }

    private static List<Integer> parts(String version) {
        return version.split('\\.').collect { String part ->
            String digits = part.find('^\\d+')
            digits == null ? 0 : Integer.parseInt(digits)
        }
    }
}
