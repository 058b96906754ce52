/*
 * Data part of a visitors page response; the adapter reads only its visitors list.
 */
package com.calmedor.android.app.ui;

import com.calmedor.android.app.model.Visitor;

import java.util.List;

public class VisitorsActivity$VisitorsData {
    public int count;
    public List<Integer> ids;
    public List<Visitor> visitors;
}
