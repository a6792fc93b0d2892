package com.solbedex.dockermanagement.core.common;

import java.util.ArrayList;
import java.util.List;

public class TenantAttributeCache {
    public static ArrayList<String> tenantIds = new ArrayList<>();

    private static List<String> LIC = new ArrayList<>();

    public static void addLic(String str) {
        if (!LIC.contains(str)) {
            LIC.add(str);
        }
    }

    public static List<String> getLic() {
        return LIC;
    }
}
