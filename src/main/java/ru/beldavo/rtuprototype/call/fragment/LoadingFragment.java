/*
 * Call screen that only inflates the loading layout, without attaching it, and keeps the base
 * class's default state, duration and no-op key handling.
 */
package ru.beldavo.rtuprototype.call.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.ibatelecom.phone.R;

public class LoadingFragment extends CallFragment {

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.call_component_loading_fragment, container, false);

        return root;
    }
}
