/*
 * Wraps the layout's LinearLayout root and one TextView child in final fields. Inflating goes
 * through inflate, which builds the view tree and hands it to bind; bind looks the child up by ID
 * and returns the binding, or throws if it is absent.
 */
package com.lansadex.baseproject.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lansadex.baseproject.R;

public final class CommanlingzhypcomManlingZhypXeaajcb28ActivityOayfrb1Binding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView tvTextVrnjzp;

    private CommanlingzhypcomManlingZhypXeaajcb28ActivityOayfrb1Binding(
            @NonNull LinearLayout rootView, @NonNull TextView tvTextVrnjzp) {
        this.rootView = rootView;
        this.tvTextVrnjzp = tvTextVrnjzp;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CommanlingzhypcomManlingZhypXeaajcb28ActivityOayfrb1Binding inflate(
            @NonNull LayoutInflater inflater) {
        // No parent and no attach: the root is inflated on its own, and the caller must place
        // getRoot() in a view hierarchy itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CommanlingzhypcomManlingZhypXeaajcb28ActivityOayfrb1Binding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.commanlingzhypcom_manling_zhyp_xeaajcb28_activity_oayfrb1, parent, false);
        // When true, parent must be non-null, as addView is called on it without a check.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CommanlingzhypcomManlingZhypXeaajcb28ActivityOayfrb1Binding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.tv_text_vrnjzp;
            TextView tvTextVrnjzp = ViewBindings.findChildViewById(rootView, id);
            if (tvTextVrnjzp == null) {
                break missingId;
            }

            // The cast assumes the layout's root is a LinearLayout; any other root type fails here
            // with a ClassCastException.
            return new CommanlingzhypcomManlingZhypXeaajcb28ActivityOayfrb1Binding((LinearLayout) rootView,
                    tvTextVrnjzp);
        }
        // Reached only through the break above, so id still holds the ID of the view that was not
        // found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
