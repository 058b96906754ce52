package com.calmedor.android.app.ui;
public class ProfileDispatcherFragment extends BaseFragment {
 public interface Callbacks {}
}
