/*
 * Response whose payload is a list of SurfUser, plus isNotInFlag, which stays false unless set.
 */
package com.calmedor.android.app.model;

import java.util.List;

public class SurfResponse extends StateResponse<List<SurfUser>> {
    public boolean isNotInFlag = false;
}
