/*
 * Defines the user role codes twice, as int constants and as the Role enum with display labels,
 * plus two lookup maps built from the enum for converting between id and label in either
 * direction.
 */
package com.selveria.c3d.core.security.acl.user;

import java.util.HashMap;

public interface IRoles {

    int MEMBER = 0;
    int ADMIN = 1;

    /**
     * Ids 0 and 1 equal the MEMBER and ADMIN int constants above.
     */
    public enum Role {
        MEMBER(0, "End-User"),
        ADMIN(1, "Admin");

        private int id;
        private String label;

        Role(int id, String label) {
            this.id = id;
            this.label = label;
        }

        public int id() {
            return id;
        }

        public String label() {
            return label;
        }
    }

    /**
     * Filled once when the interface initializes, for example 1 maps to "Admin", and
     * roleLabeltoIDMap maps "Admin" back to 1.
     */
    final HashMap<Integer, String> roleIDtoLabelMap = new HashMap<Integer, String>() {{
        put(Role.MEMBER.id(), Role.MEMBER.label());
        put(Role.ADMIN.id(), Role.ADMIN.label());
    }};

    final HashMap<String, Integer> roleLabeltoIDMap = new HashMap<String, Integer>() {{
        put(Role.MEMBER.label(), Role.MEMBER.id());
        put(Role.ADMIN.label(), Role.ADMIN.id());
    }};
}
