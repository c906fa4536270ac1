/*
 * Presents a form for creating or editing a delivery address and posts it to the server. onResume
 * reads the address fields from the intent extras: type 1 fills the form once in edit mode, and
 * type 2 only sets the new-address title. Text watchers copy each input into name, phone and
 * address, and the region dialog stores the picked province, city and district. On submit, a new
 * region pick takes precedence over the region from the intent when editing. A response code of
 * 200 closes the screen.
 */
package com.zalvavia.mm.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.AddressEditBean;
import com.zalvavia.mm.bean.CommentSuccessBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.dialog.RegionPickerDialog;
import com.zalvavia.mm.tool.Apitool;

public class NewAddressActivity extends BaseActivity {

    private static final String TAG = "NewAddressActivity";
    private ImageView ivBack;
    private LinearLayout llSelectAddress;
    private TextView tvAddAddress;
    private TextView tvTitle;
    private TextView tvAddress;
    private EditText etName;
    private EditText etPhone;
    private EditText etAddress;
    private CheckBox cbAddress;
    /**
     * Set only by the text watchers; setText during edit prefill also fires them, so prefilled
     * values are captured without the user typing.
     */
    private String name;
    private String phone;
    private String address;
    /**
     * 1 means edit, 2 means new; a missing extra gives 0, which sets no title here and is
     * submitted like a new address with an empty id.
     */
    private int type;
    private String addressId;
    /**
     * Region chosen in the dialog; null until the user picks one on this screen.
     */
    private String provinceName, cityName, districtName, districtCode;
    /**
     * Region passed in through the intent, used in edit mode when no region has been picked in the
     * dialog.
     */
    private String addressProvinceName, addressCityName, addressDistrictName, addressDistrictCode;
    /**
     * Whether the edit-mode form has already been filled from the intent.
     */
    private boolean editFieldsFilled;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_address);
        init();
        linish();
        getPhoneOnlyTag();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These locals shadow the fields of the same name; the fields are filled through the text
        // watchers when setText runs below.
        String name = getIntent().getStringExtra("address_name");
        String phone = getIntent().getStringExtra("address_phone");
        addressProvinceName = getIntent().getStringExtra("address_province_name");
        addressCityName = getIntent().getStringExtra("address_city_name");
        addressDistrictName = getIntent().getStringExtra("address_district_name");
        String detailedAddress = getIntent().getStringExtra("address_detail_name");
        int isDefault = getIntent().getIntExtra("address_is_default", 0);
        addressDistrictCode = getIntent().getStringExtra("address_district_code");
        type = getIntent().getIntExtra("type", 0);
        addressId = getIntent().getStringExtra("address_id");
        // editFieldsFilled stops a later onResume, such as after returning from the background,
        // from overwriting the user's edits with the original intent values.
        if (type == 1 && !editFieldsFilled) {
            editFieldsFilled = true;
            tvTitle.setText("编辑收货地址");
            etName.setText(name);
            etPhone.setText(phone);
            // Joined without separators, unlike the spaced text the region dialog shows after a
            // new pick.
            tvAddress.setText(addressProvinceName + addressCityName + addressDistrictName);
            etAddress.setText(detailedAddress);
            if (isDefault == 1) {
                cbAddress.setChecked(true);
            } else {
                cbAddress.setChecked(false);
            }
        } else if (type == 2) {
            tvTitle.setText("新建收货地址");

        }
    }

    private void init() {
        ivBack = findViewById(R.id.iv_back);
        llSelectAddress = findViewById(R.id.ll_select_address);
        tvAddress = findViewById(R.id.tv_address);
        etName = findViewById(R.id.et_name);
        etPhone = findViewById(R.id.et_phone);
        etAddress = findViewById(R.id.et_address);
        cbAddress = findViewById(R.id.cb_address);
        tvAddAddress = findViewById(R.id.tv_add_address);
        tvTitle = findViewById(R.id.tv_title);
    }

    private void linish() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 为地址选择区域设置点击监听器，打开地区选择对话框
        llSelectAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 创建省市区三级选择对话框
                RegionPickerDialog dialog = new RegionPickerDialog(NewAddressActivity.this);
                // 设置地区选择完成后的回调监听器
                dialog.setOnRegionSelectedListener((province, city, district) -> {
                    // 保存省份名称
                    provinceName = province.getName();
                    // 保存城市名称
                    cityName = city.getName();
                    // 保存区县的代码和名称
                    districtName = district.getName();
                    // The code is stored alongside the names because the request sends the
                    // district code as well as the district name.
                    districtCode = district.getCode();
                    // 拼接完整的地址字符串：省份 城市 区县
                    String fullAddress = province.getName() + " " + city.getName() + " " + district.getName();
                    // 将拼接好的完整地址显示在界面上的地址TextView
                    tvAddress.setText(fullAddress);
                });
                dialog.show();
            }
        });

        //获取用户输入的收货人姓名
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                name = editable.toString();
            }
        });

        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                phone = editable.toString();
            }
        });

        etAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                address = editable.toString();
            }
        });
        tvAddAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAddressEdit();
            }
        });
    }

    /**
     * @description:用户添加、编辑收货地址
     */
    private void getAddressEdit() {
        PublicBean publicBean = new PublicBean(deviceId, Integer.valueOf(getPhoneUserId()));
        AddressEditBean addressEditBean = null;
        // The checkbox decides the default flag sent to the server: 1 when checked, 0 otherwise;
        // the branches below differ only in that value and in which region set is used.
        if (cbAddress.isChecked()) {
            if (type == 1) {
                // The dialog region replaces the intent region only when all three names are
                // non-null, which the dialog callback sets together with districtCode.
                if (provinceName != null && cityName != null && districtName != null) {
                    addressEditBean = new AddressEditBean(publicBean, getPhoneUserId(), name, phone, provinceName, cityName, districtCode, districtName, address, 1, addressId);
                } else {
                    addressEditBean = new AddressEditBean(publicBean, getPhoneUserId(), name, phone, addressProvinceName, addressCityName, addressDistrictCode, addressDistrictName, address, 1, addressId);
                }
            } else {
                // A new address carries an empty id in place of addressId.
                addressEditBean = new AddressEditBean(publicBean, getPhoneUserId(), name, phone, provinceName, cityName, districtCode, districtName, address, 1, "");
            }
        } else {
            if (type == 1) {
                if (provinceName != null && cityName != null && districtName != null) {
                    addressEditBean = new AddressEditBean(publicBean, getPhoneUserId(), name, phone, provinceName, cityName, districtCode, districtName, address, 0, addressId);
                } else {
                    addressEditBean = new AddressEditBean(publicBean, getPhoneUserId(), name, phone, addressProvinceName, addressCityName, addressDistrictCode, addressDistrictName, address, 0, addressId);
                }
            } else {
                addressEditBean = new AddressEditBean(publicBean, getPhoneUserId(), name, phone, provinceName, cityName, districtCode, districtName, address, 0, "");
            }
        }
        // The bean itself is posted here, whereas the collection screen posts getData() of its
        // bean.
        sendEncryptedPostRequest(Apitool.getAddressEditUrl(), addressEditBean, CommentSuccessBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.d(TAG, "用户添加、编辑收货地址: " + result.toString());
                if (result instanceof CommentSuccessBean) {
                    CommentSuccessBean commentSuccessBean = (CommentSuccessBean) result;
                    // Only code 200 closes the screen; any other code shows the server's message
                    // and keeps the form open for correction.
                    if (commentSuccessBean.getCode() == 200) {
                        Toast.makeText(NewAddressActivity.this, "添加成功", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Toast.makeText(NewAddressActivity.this, commentSuccessBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "用户添加、编辑收货地址: " + e.getMessage());
                // Failures and errors are shown to the user as a toast as well as logged, and the
                // form stays open.
                Toast.makeText(NewAddressActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(String errorMessage) {
                Log.d(TAG, "用户添加、编辑收货地址: " + errorMessage);
                Toast.makeText(NewAddressActivity.this, errorMessage, Toast.LENGTH_LONG).show();

            }
        });
    }
}
