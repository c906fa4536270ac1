/*
 * Bottom checkout sheet, two thirds of the screen tall, for the first goods entry of a cart
 * settlement. It shows the delivery address, the goods image, name and price, a list of spec
 * options, a quantity stepper, a notes field and the total on the pay button. The unit price is
 * held as the text of tvShopMoney and the quantity in shopNumber; updateTotalPrice multiplies the
 * two, and every control that changes either one calls it. Address clicks go to
 * OnAddressItemClickListener, while the pay button passes notes, spec id and name, quantity and
 * unit price to OnConfirmOrderListener and then closes the sheet.
 */
package com.zalvavia.mm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.ShopTypeAdapter;
import com.zalvavia.mm.bean.CartSettleMentResultBean;

import java.util.List;

public class PayShopDialog extends Dialog {
    private static final String TAG = "PayShopDialog";
    private Context context;
    /**
     * Spec options of the first goods entry. The list feeds the count label and the adapter, and
     * the adapter's click positions index into it, so the adapter and this field must refer to the
     * same list.
     */
    private List<CartSettleMentResultBean.Data.GoodsList.SkuOptions> cartSettlementGoodsList;
    private WindowManager.LayoutParams params;
    private Window window;
    private CartSettleMentResultBean.Data cartSettlementData;
    private ShopTypeAdapter shopTypeAdapter;
    /**
     * Its text doubles as the current unit price: it is set from the goods entry, replaced by a
     * spec's price when that spec is clicked, and parsed by updateTotalPrice.
     */
    private TextView tvShopMoney;
    private TextView tvShopPay;
    /**
     * Quantity, starting at the entry's goods count; the remove button never lowers it below 1,
     * and typed values are raised to at least 1.
     */
    private int shopNumber;
    /**
     * Null until the notes field is first edited; in that case the pay handler sends an empty
     * string.
     */
    private String etShopMessageNotes;
    private OnConfirmOrderListener mConfirmListener;
    /**
     * Optional; without it the address row does nothing, and the dialog never refreshes the
     * address it shows.
     */
    private OnAddressItemClickListener addressListener;
    
    public PayShopDialog setOnAddressItemClickListener(OnAddressItemClickListener listener) {
        this.addressListener = listener;
        return this;
    }
    
    public interface OnAddressItemClickListener{
        void onAddressClick();
    }
    
    public interface OnConfirmOrderListener {
        /**
         * amount is the unit price text, not the total shown on the pay button.
         */
        void onConfirm(String notes, int skuId, String specName, int quantity, String amount);
    }
    
    public PayShopDialog setOnConfirmOrderListener(OnConfirmOrderListener listener) {
        this.mConfirmListener = listener;
        return this;
    }

    /**
     * The data must hold at least one goods entry, because initViews reads entry 0 without a size
     * check.
     */
    public PayShopDialog(Context context, CartSettleMentResultBean.Data cartSettleMentResult) {
        super(context, R.style.TellWeBottomDialogStyle);
        this.context = context;
        this.cartSettlementData = cartSettleMentResult;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pay_shop);
        
        window = getWindow();
        if (window != null) {
            //设置dialog在底部
            window.setGravity(Gravity.BOTTOM);
            params = window.getAttributes();
            //设置宽度充满屏幕
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            //设置高度为屏幕的2/3
            DisplayMetrics displayMetrics = new DisplayMetrics();
            window.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenHeight = displayMetrics.heightPixels;
            // Multiplying before dividing means integer division drops only the final remainder:
            // both 2400 and 2401 pixels give 1600.
            params.height = screenHeight * 2 / 3;
            params.gravity = Gravity.BOTTOM;
            params.y = 0;
        }
        
        initViews();
    }
    
    private void initViews() {
        //初始化各个控件和设置点击监听器
        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView tvName = findViewById(R.id.tv_name);
        TextView tvWhere = findViewById(R.id.tv_where);
        // When an address exists, a missing name clears the name view and a missing full address
        // shows the placeholder prompt; when there is no address, the name is cleared and the
        // prompt is shown.
        if (cartSettlementData.getAddress() != null) {
            if (cartSettlementData.getAddress().getReceiver_name() != null) {
                tvName.setText(cartSettlementData.getAddress().getReceiver_name());
            }else {
                tvName.setText(null);
            }
            if (cartSettlementData.getAddress().getFull_address() != null) {
                tvWhere.setText(cartSettlementData.getAddress().getFull_address());
            }else {
                tvWhere.setText("请选择收货地址");
            }
        }else {
            if (cartSettlementData.getAddress() != null) {
                if (cartSettlementData.getAddress().getFull_address() != null) {
                    tvWhere.setText(cartSettlementData.getAddress().getFull_address());
                }else {
                    tvWhere.setText("请选择收货地址");
                }
            }else {
                tvWhere.setText("请选择收货地址");
            }
            tvName.setText(null);
        }

        TextView tvType = findViewById(R.id.tv_type);
        RecyclerView rvShopType = findViewById(R.id.rv_shop_type);

            // Only the first goods entry is used; its spec options become the list behind the
            // count label, the adapter and the pay fallback.
            if (cartSettlementData != null && cartSettlementData.getGoods_list() != null && !cartSettlementData.getGoods_list().isEmpty()) {
                cartSettlementGoodsList = cartSettlementData.getGoods_list().get(0).getSku_options();
            }
        tvType.setText("规格套餐(" + cartSettlementGoodsList.size() + ")");
        RelativeLayout rlWhere = findViewById(R.id.rl_where);
        rlWhere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //收货地址点击事件
                if (addressListener != null) {
                    addressListener.onAddressClick();
                }

            }
        });
        ImageView ivShopHead = findViewById(R.id.iv_shop_head);
        // The cover, name and unit price all come from entry 0 as well.
        Glide.with(context).load(cartSettlementData.getGoods_list().get(0).getCover_image()).into(ivShopHead);
        TextView tvShopTitle = findViewById(R.id.tv_shop_title);
        tvShopTitle.setText(cartSettlementData.getGoods_list().get(0).getGoods_name());
        TextView tvShopMoney = findViewById(R.id.tv_shop_money);
        this.tvShopMoney = tvShopMoney;
        // The starting unit price is the entry's unit_price, not a spec's price, until a spec is
        // clicked.
        tvShopMoney.setText(cartSettlementData.getGoods_list().get(0).getUnit_price());
        EditText etShopNumber = findViewById(R.id.et_shop_number);
        ImageView ivShopAdd = findViewById(R.id.iv_shop_add);
        ivShopAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no upper bound. setText re-enters the watcher below, which parses the
                // same value, so the total is recomputed twice.
                shopNumber++;
                etShopNumber.setText(String.valueOf(shopNumber));
                updateTotalPrice();
            }
        });
        // This is set before the watcher is attached, so this first setText does not trigger the
        // watcher; the total is computed at the end of setup instead.
        shopNumber = cartSettlementData.getGoods_list().get(0).getGoods_num();
        etShopNumber.setText(String.valueOf(shopNumber));
        etShopNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = s.toString();
                // Empty input leaves the quantity unchanged. Text that fails to parse, including
                // values beyond int range, resets it to 1. Other typed values below 1 are raised
                // to 1.
                if (!input.isEmpty()) {
                    try {
                        shopNumber = Math.max(1, Integer.parseInt(input));
                        updateTotalPrice();
                    } catch (NumberFormatException e) {
                        shopNumber = 1;
                        updateTotalPrice();
                    }
                }
            }
        });
        ImageView ivShopRemove = findViewById(R.id.iv_shop_remove);
        ivShopRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stepper stops at 1; a tap at 1 changes nothing.
                if (shopNumber > 1) {
                    shopNumber--;
                    etShopNumber.setText(String.valueOf(shopNumber));
                    updateTotalPrice();
                }
            }
        });
        EditText etShopMessage = findViewById(R.id.et_shop_message);
        etShopMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
               etShopMessageNotes = s.toString();
            }
        });
        // tvShopPay must be found before the first updateTotalPrice call, which writes to it.
        tvShopPay = findViewById(R.id.tv_shop_pay);
        updateTotalPrice();
        tvShopPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no confirm listener, the pay button only closes the sheet.
                if (mConfirmListener == null) {
                    dismiss();
                    return;
                }
                
                // 获取选中的规格信息（skuId）
                CartSettleMentResultBean.Data.GoodsList.SkuOptions selected = getSelectedSku();
                
                // 如果没有选中的规格，使用列表中的第一个规格（默认选中）
                if (selected == null && cartSettlementGoodsList != null && !cartSettlementGoodsList.isEmpty()) {
                    selected = cartSettlementGoodsList.get(0);
                }
                
                // With no selection and a null or empty option list, the order is sent with spec
                // id 0 and an empty spec name.
                int skuId = selected != null ? selected.getSku_id() : 0;
                String specName = selected != null ? selected.getSpec_name() : "";
                
                // 获取价格（使用 tvShopMoney 的文本，这是当前选中规格的价格）
                String amount = tvShopMoney.getText().toString().trim();
                
                // 获取留言备注（如果为空则传空字符串）
                String notes = (etShopMessageNotes != null) ? etShopMessageNotes.trim() : "";
                
                mConfirmListener.onConfirm(notes, skuId, specName, shopNumber, amount);
                dismiss();
            }
        });
        if (shopTypeAdapter == null) {
            // Clicking an option only swaps the unit price and total; the adapter tracks which
            // option is selected, and getSelectedSku reads it back.
            shopTypeAdapter = new ShopTypeAdapter(getContext(), cartSettlementGoodsList, new ShopTypeAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    //选择的商品的规格
                    String unitPrice = cartSettlementGoodsList.get(position).getPrice();
                    tvShopMoney.setText(unitPrice);
                    updateTotalPrice();
                }
            });
            rvShopType.setLayoutManager(new LinearLayoutManager(getContext()));
            rvShopType.setAdapter(shopTypeAdapter);
        }
    }
    
    /**
     * On each focus gain, the keyboard is forced visible and the window pans rather than resizes,
     * so the focused quantity or notes field stays in view.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (window != null) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                //设置键盘和Dialog融为一体
                attributes.softInputMode =
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
                window.setAttributes(attributes);
            }
        }
    }

    /**
     * Reads the unit price back from tvShopMoney and formats price × quantity to two decimals in
     * the default locale: 12.5 × 3 gives "立即支付37.50". Unparseable text, such as an empty price,
     * shows "0.00" without the prefix and logs the text.
     */
    private void updateTotalPrice() {
        try {
            double unitPrice = Double.parseDouble(tvShopMoney.getText().toString().trim());
            double totalPrice = unitPrice * shopNumber;
            tvShopPay.setText("立即支付" + String.format("%.2f", totalPrice));
        } catch (NumberFormatException e) {
            tvShopPay.setText("0.00");
            Log.e(TAG, "价格解析失败: " + tvShopMoney.getText(), e);
        }
    }
    
    /**
     * Returns the adapter's current selection, or null if the adapter does not exist yet; the pay
     * handler then falls back to the first option.
     */
    private CartSettleMentResultBean.Data.GoodsList.SkuOptions getSelectedSku() {
        if (shopTypeAdapter != null) {
            return shopTypeAdapter.getSelectedItem();
        }
        return null;
    }

}
