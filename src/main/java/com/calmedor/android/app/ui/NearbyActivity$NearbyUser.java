/*
 * Wraps one grid cell: user alone, or user plus user2 when the cell is a DOUBLE. type starts as
 * SIMPLE and the adapter changes it while packing. equals and hashCode use only user and user2, so
 * type and activity play no part in list lookups.
 */
package com.calmedor.android.app.ui;

import com.calmedor.android.app.model.SurfUser;

class NearbyUser {
    SurfUser user;
    SurfUser user2;
    final NearbyActivity activity;
    Type type;

    NearbyUser(NearbyActivity activity) {
        this.activity = activity;
        type = Type.SIMPLE;
    }

    @Override
    public boolean equals(Object o) {
        return this == o
                || !(!(o instanceof NearbyUser)
                || (user == null
                ? ((NearbyUser) o).user != null
                : !user.equals(((NearbyUser) o).user))
                || (user2 == null
                ? ((NearbyUser) o).user2 != null
                : !user2.equals(((NearbyUser) o).user2)));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 44;
        result = prime * result + (user == null ? 0 : user.hashCode());
        result = prime * result + (user2 == null ? 0 : user2.hashCode());
        return result;
    }
}
