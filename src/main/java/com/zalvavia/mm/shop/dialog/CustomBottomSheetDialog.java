/*
 * Shows a bottom sheet with a scrolling list of option strings, a quantity stepper, a close icon
 * and an add-to-cart button. newInstance copies the caller's title and items into a fresh
 * instance, and onCreateView then appends three fixed entries and wires up the views. When the
 * dialog appears, the show listener in onCreateDialog caps the sheet's height and expands it.
 * Tapping a row passes its position and text to the registered OnItemClickListener, if one is set,
 * and then dismisses the sheet. The quantity lives in shopNumber, which the text field's watcher
 * and the two step buttons keep in step.
 */
package com.zalvavia.mm.shop.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zalvavia.mm.R;
import com.zalvavia.mm.shop.adapter.BottomSheetAdapter;

import java.util.ArrayList;
import java.util.List;

public class CustomBottomSheetDialog extends BottomSheetDialogFragment {

    private String mTitle;
    /**
     * Backing list for the adapter. It starts empty so that newInstance can append the caller's
     * items, and initView then appends its fixed entries after them.
     */
    private List<String> mDataList;

    public CustomBottomSheetDialog() {
        mDataList = new ArrayList<>();
    }

    /**
     * A null dataList leaves the list empty. Otherwise addAll copies the element references into
     * the dialog's own list, so later additions to the caller's list do not show up here.
     */
    public static CustomBottomSheetDialog newInstance(String title, List<String> dataList) {
        CustomBottomSheetDialog dialog = new CustomBottomSheetDialog();
        dialog.mTitle = title;
        if (dataList != null) {
            dialog.mDataList.addAll(dataList);
        }
        return dialog;
    }

    /**
     * Within this class, only onItemClick is invoked, from a row tap, with the adapter position
     * and the row's text.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, String item);
        void onAddClick();
        void onDownClick();
    }

    /**
     * May stay null, in which case a row tap just dismisses the sheet.
     */
    private OnItemClickListener mListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // BottomSheetDialogFragment creates a BottomSheetDialog, which is what makes this cast and
        // the one in the show listener hold.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        // The sheet container and its BottomSheetBehavior can only be looked up once the dialog is
        // showing, so the setup runs in the show listener.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            // design_bottom_sheet is the Material library's id for the sheet container. The null
            // check skips all behavior setup if it is absent.
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                View parentView = (View) bottomSheet.getParent();

                // Limit the sheet to 80% of the parent height and open it fully expanded
                parentView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                    // The listener is never removed, so this runs on every layout pass,
                    // recomputing the cap and forcing the sheet expanded again. For example, a
                    // parent 2000 px tall gives a maximum height of 1600 px.
                    int maxHeight = (int) (parentView.getHeight() * 0.80);
                    behavior.setMaxHeight(maxHeight);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                });

                // Hideable lets a downward drag dismiss the sheet. Leaving skipCollapsed false
                // means a drag from expanded can settle at the collapsed state first.
                behavior.setHideable(true);
                behavior.setSkipCollapsed(false);
            }
        });

        return dialog;
    }

    /**
     * Current quantity. An empty field maps it to 0.
     */
    private int shopNumber = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_bottom_custom, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        // Added after any caller items. For example, two items from newInstance give five rows,
        // with these three at positions 2 to 4.
        mDataList.add("到手共5盒");
        mDataList.add("到手共10盒");
        mDataList.add("16个");

        RecyclerView rvSetMenu = view.findViewById(R.id.rv_set_menu);
        ImageView ivDismiss = view.findViewById(R.id.iv_dismiss);
        TextView tvAddShopCar = view.findViewById(R.id.tv_add_shop_car);
        TextView tvShopNumberDown = view.findViewById(R.id.tv_shop_number_down);
        TextView tvShopNumberAdd = view.findViewById(R.id.tv_shop_number_add);
        EditText etShopNumber = view.findViewById(R.id.et_shop_number);

        ivDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        etShopNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String number = editable.toString();
                if (number.isEmpty()) {
                    shopNumber = 0;
                    return;
                }
                // Only non-empty text reaches here, and whatever it parses to becomes the new
                // quantity.
                shopNumber = Integer.parseInt(number);
            }
        });

        tvShopNumberAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shopNumber++;
                // Setting the text fires afterTextChanged, which parses the same value back into
                // shopNumber.
                etShopNumber.setText(""+shopNumber);
            }
        });

        tvShopNumberDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shopNumber--;
                // The display is clamped rather than the counter. Writing "0" makes the watcher
                // reset shopNumber to 0, so 0 goes to -1, the field shows "0", and the counter is
                // back at 0.
                if (shopNumber <= 0) {
                    etShopNumber.setText("0");
                } else {
                    etShopNumber.setText(""+shopNumber);
                }
            }
        });

        tvAddShopCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // 设置 RecyclerView 的布局管理器和适配器
        BottomSheetAdapter mAdapter = new BottomSheetAdapter(mDataList, new BottomSheetAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, String item) {
                if (mListener != null) {
                    mListener.onItemClick(position, item);
                }
                // Dismisses whether or not a listener was registered.
                dismiss();
            }
        });
        // The adapter receives mDataList itself, after all entries have been appended.
        rvSetMenu.setLayoutManager(new LinearLayoutManager(getContext()));
        rvSetMenu.setAdapter(mAdapter);
    }
}
