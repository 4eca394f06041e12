/*
 * Inflates the layout passed to the Fragment constructor and wires its close button to finish the
 * host activity. The button is found through an id-to-view cache that is created on first use and
 * emptied when the view is destroyed, so a recreated view is looked up again.
 */
package ar.zalvilin.majors.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

import unnamed.R;

public final class DeviceNotSupportedFragment extends Fragment {
    // Views already looked up in the content view, keyed by id
    public HashMap<Integer, View> viewCache;

    public DeviceNotSupportedFragment() {
        // Giving the layout id to the base constructor lets Fragment inflate it itself, so no
        // onCreateView override is needed.
        super(R.layout.fragment_device_not_supported);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cache is created only in onViewCreated, so it can still be null here.
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        View closeButton = null;
        if (view == null) {
            // This check throws for a null view, so execution never continues past it with null.
            Intrinsics.checkNotNullParameter(view, "view");
            throw null;
        }
        final int viewId = R.id.btnClose;

        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }

        View cachedView = this.viewCache.get(viewId);

        if (cachedView == null) {
            View rootView = getView();
            if (rootView != null) {
                closeButton = rootView.findViewById(viewId);
                this.viewCache.put(viewId, closeButton);
            }
        } else {
            closeButton = cachedView;
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // getActivity returns null once the fragment is detached, and the tap then does
                // nothing.
                Activity activity = DeviceNotSupportedFragment.this.getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
    }
}
