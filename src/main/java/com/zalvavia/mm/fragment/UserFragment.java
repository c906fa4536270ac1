/*
 * Builds the signed-in user's profile page. Each onResume reads the "userInfo" SharedPreferences
 * into fields, shows or hides menu rows from the stored flags, loads the round avatar and asks the
 * course endpoint for the "my courses" link. Points and red-envelope totals are fetched through
 * BaseActivity.sendEncryptedPostRequest only when loadData runs with a nonzero userId, and their
 * results are posted back to the UI thread to fill the text views. Most rows just open another
 * activity. Logout removes ID and phone before restarting the login screen, and the
 * activation-code dialog sends the typed code with the cached userId. Call order matters: init
 * must run before listener, and onResume must fill userId, unionId and qwCustomer before clicks
 * and requests read them.
 */
package com.zalvavia.mm.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.activity.ColumnClassActivity;
import com.zalvavia.mm.activity.FeedBackActivity;
import com.zalvavia.mm.activity.InternalLessonsActivity;
import com.zalvavia.mm.activity.InvitationCodeActivity;
import com.zalvavia.mm.activity.MoneyRecordActivity;
import com.zalvavia.mm.activity.MyClassActivity;
import com.zalvavia.mm.activity.MyCollectionActivity;
import com.zalvavia.mm.activity.NewLoginActivity;
import com.zalvavia.mm.activity.PayRecordActivity;
import com.zalvavia.mm.activity.PointsRecordActivity;
import com.zalvavia.mm.activity.SettingActivity;
import com.zalvavia.mm.activity.StudyHistoryActivity;
import com.zalvavia.mm.activity.SystemSettingActivity;
import com.zalvavia.mm.activity.UserAgreementActivity;
import com.zalvavia.mm.bean.ChangeWxBean;
import com.zalvavia.mm.bean.CourseDetailBean;
import com.zalvavia.mm.bean.MyClassShowBean;
import com.zalvavia.mm.bean.PointsListBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.RedMoneyListBean;
import com.zalvavia.mm.bean.UseInviteCodeBean;
import com.zalvavia.mm.live.activity.HostLiveActivity;
import com.zalvavia.mm.shop.activity.ShopActivity;
import com.zalvavia.mm.tool.Apitool;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UserFragment extends Fragment {

    /**
     * Tag for most log lines here; a few calls pass the literal "UserFragment" or "TAG" instead.
     */
    private static final String TAG = "UserFragment";
    /**
     * View references are null until init runs from onCreateView; isViewInitialized tests several
     * of them to tell whether the layout exists yet.
     */
    private ImageView ivUserHead, ivBindStatus;
    private TextView tvUserName, tvUserPhone, tvPointsNumber,  tvMoneyRecord;
    private LinearLayout ll_user_feedback, ll_user_agreement, ll_customer_service, llPrivateAgreement, llPointsInfo, ll_out_login, ll_money_record, llActivationCode,
            llUserShop, ll_user_setting, llUserCollection, llUserClass, llInvitationCode, llInternalLessons, llLive, llBindStatus, llPayRecord, llStudyHistory, llColumnClass;
    private ImageView ivUserEdit;

    // 标记数据是否已加载
    private boolean isDataLoaded = false;
    // 跟踪Fragment可见性
    private boolean isFragmentVisible = false;
    /**
     * All three are shared state: onResume sets qwCustomer and unionId, while classUrl is written
     * by the showMyClass response on an OkHttp thread and later read by the course row's click
     * handler.
     */
    private String qwCustomer, unionId, classUrl;
    /**
     * Values are copied from preferences on each resume. userId 0 means no stored login, and
     * loadData and the activation dialog skip their requests in that case. isDepartment 1 shows
     * internal lessons, and identityService 2 shows the live row.
     */
    private int userId, isDepartment, identityService;
    /**
     * Defaults to true when the preference is absent, so the activation row is shown unless it is
     * explicitly turned off.
     */
    private boolean isShowActivationCode;

    /**
     * Holds the last dialog built by getActivationCode; each click replaces it with a new
     * instance.
     */
    private AlertDialog activationCodeDialog;
    //我的课程
    private String myClassUrl = "https://wk.app.example/api/app_api.php?qh_type=my_kecheng&unionid=";

    /**
     * Inflates the layout, binds the views, then attaches listeners; listener must follow init
     * because it calls setOnClickListener on the fields init assigns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_user, container, false);
        init(view);
        listener();
        return view;
    }

    /**
     * Each id must exist in fragment_user; a missing one leaves its field null, and listener would
     * then throw NullPointerException on it.
     */
    private void init(View inflate) {
        ivUserHead = inflate.findViewById(R.id.iv_user_head);
        ll_user_feedback = inflate.findViewById(R.id.ll_user_feedback);
        tvUserName = inflate.findViewById(R.id.tv_user_name);
        tvUserPhone = inflate.findViewById(R.id.tv_user_phone);
        ll_user_agreement = inflate.findViewById(R.id.ll_user_agreement);
        llPrivateAgreement = inflate.findViewById(R.id.ll_private_agreement);
        ll_customer_service = inflate.findViewById(R.id.ll_customer_service);
        llPointsInfo = inflate.findViewById(R.id.ll_points_info);
        tvPointsNumber = inflate.findViewById(R.id.tv_points_number);
        ll_out_login = inflate.findViewById(R.id.ll_out_login);
        llActivationCode = inflate.findViewById(R.id.ll_activation_code);
        ll_money_record = inflate.findViewById(R.id.ll_money_record);
        tvMoneyRecord = inflate.findViewById(R.id.tv_money_record);
        llUserShop = inflate.findViewById(R.id.ll_user_shop);
        llLive = inflate.findViewById(R.id.ll_live);
        ivUserEdit = inflate.findViewById(R.id.iv_user_edit);
        ll_user_setting = inflate.findViewById(R.id.ll_user_setting);
        llUserCollection = inflate.findViewById(R.id.ll_user_collection);
        llUserClass = inflate.findViewById(R.id.ll_user_class);
        llInvitationCode = inflate.findViewById(R.id.ll_invitation_code);
        llInternalLessons = inflate.findViewById(R.id.ll_internal_lessons);
        ivBindStatus = inflate.findViewById(R.id.iv_bind_status);
        llBindStatus = inflate.findViewById(R.id.ll_bind_status);
        llPayRecord = inflate.findViewById(R.id.ll_pay_record);
        llStudyHistory = inflate.findViewById(R.id.ll_study_history);
        llColumnClass = inflate.findViewById(R.id.ll_column_class);

    }



    // 处理Fragment可见性变化
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Called by pager-style parents; the flag lets onResume know whether it should load data.
        super.setUserVisibleHint(isVisibleToUser);
        isFragmentVisible = isVisibleToUser;

        // 当Fragment变为可见时加载数据
        if (isVisibleToUser) {
            // Loads on every change to visible, not only the first, so points and money are
            // refreshed each time the page is shown.
            loadData();
        }
    }

    /**
     * Everything shown is re-read here so changes made in SettingActivity or other screens appear
     * when the user returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        // 检查Fragment是否可见，如果可见但数据未加载，则手动触发加载

        if (isFragmentVisible && !isDataLoaded) {
            // This runs before userId is read at the next step, so loadData sees the value kept
            // from the previous resume, which is 0 on the first one.
            loadData();
        }

        // getActivity() is expected to be attached while the fragment is resumed; the same store
        // is edited by outNumber.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        String name = sharedPreferences.getString("name", "");
        String wxName = sharedPreferences.getString("nickname", "");
        String headUrl = sharedPreferences.getString("headimgurl", "");
        String phone = sharedPreferences.getString("phone", "");
        // Missing "ID" yields 0, which the request paths treat as not logged in.
        userId = sharedPreferences.getInt("ID", 0);
        // The "identification" value, not the phone number, is what the phone text view shows.
        int id = sharedPreferences.getInt("identification", 0);
        qwCustomer = sharedPreferences.getString("qwCustomer","");
        unionId = sharedPreferences.getString("unionid", "");
        isDepartment = sharedPreferences.getInt("is_department",0);
        identityService = sharedPreferences.getInt("identity_service",0);
        Log.e("UserFragment", "onResume: "+identityService);
        Log.e(TAG, "onResume: "+name);
        Log.e(TAG, "onResume: "+wxName);

        // A stored unionid means the account is already bound: the bound icon is shown and the
        // bind row is hidden, otherwise the reverse.
        if (unionId != null && !unionId.isEmpty()){
            ivBindStatus.setVisibility(View.VISIBLE);
            llBindStatus.setVisibility(View.GONE);
        } else {
            ivBindStatus.setVisibility(View.GONE);
            llBindStatus.setVisibility(View.VISIBLE);
        }
        //是否展示内部课程
        if (isDepartment==1){
            llInternalLessons.setVisibility(View.VISIBLE);
        } else {
            llInternalLessons.setVisibility(View.GONE);
        }
        // Only identity_service equal to 2 shows the live-host row; 0 (absent) and any other value
        // hide it.
        if (identityService==2){
            llLive.setVisibility(View.VISIBLE);
        } else {
            llLive.setVisibility(View.GONE);
        }

        //激活码显示
        isShowActivationCode = sharedPreferences.getBoolean("is_show_activation_code", true);
        // Toggled on every resume so a changed preference takes effect without rebuilding the
        // view.
        if (isShowActivationCode){
            llActivationCode.setVisibility(View.VISIBLE);
        } else {
            llActivationCode.setVisibility(View.GONE);
        }

        Log.e("TAG", "onCreateViewFragment: "+ userId);
        // An empty stored name leaves the text the layout already has.
        if (!name.equals("")&& name != null){
            Log.e(TAG, "onResume:111111111111111111 ");
            tvUserName.setText(name);
        }
        // For example, identification 1024 is displayed as "ID:1024".
        tvUserPhone.setText("ID:"+id);
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.ic_launcher_background); // 预加载时显示的图片（占位图）

        //圆形裁剪配置
        RequestOptions requestOptions = RequestOptions.circleCropTransform();

        //图片加载框架
        Glide.with(getActivity())
                .load(headUrl)
                .apply(requestOptions)
                .into(ivUserHead);

        // 检查BaseActivity的补丁状态
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).checkPatchStatus();
        }

        //展示我的课程
        showMyClass();
    }

    /**
     * Nothing extra is done on pause; the next onResume rebuilds all displayed state.
     */
    @Override
    public void onPause() {
        super.onPause();

    }


    // 统一管理数据加载
    private void loadData() {
        // setUserVisibleHint can arrive before onCreateView. In that case this retries every 100
        // ms on the calling thread's Looper until init has assigned the views.
        if (!isViewInitialized()) {
            // 视图未初始化时延迟加载
            new Handler().postDelayed(this::loadData, 100);
            return;
        }

        // With no logged-in user no request is sent, so both totals keep whatever text they
        // already show.
        if (userId != 0) {
            getPoints(userId);
            getMoneyRecord(userId);
        }

        // Set even when userId was 0, so onResume's check will not trigger another load while the
        // flag stays true.
        isDataLoaded = true;
    }

    /**
     * init assigns all these fields together, so checking these five views is enough to know that
     * onCreateView has run.
     */
    private boolean isViewInitialized() {
        return tvUserName != null && tvPointsNumber != null && tvMoneyRecord != null && tvUserPhone != null && ivUserHead != null;
    }

    /**
     * Guarded rows consult BaseActivity.isViewFastClick and ignore repeated taps. Rows without the
     * guard start their activity on every tap.
     */
    private void listener() {
        ivUserEdit.setOnClickListener(view -> {
            // If the host is not a BaseActivity the guard is skipped and the click always
            // proceeds.
            if (getActivity() instanceof BaseActivity && ((BaseActivity) getActivity()).isViewFastClick(view)) {
                return;
            }
            startActivity(new Intent(getActivity(), SettingActivity.class));
        });

        // Tapping the avatar opens the same settings screen as the edit icon.
        ivUserHead.setOnClickListener(v -> {
            // 防止快速点击
            if (getActivity() instanceof BaseActivity && ((BaseActivity) getActivity()).isViewFastClick(v)) {
                return;
            }
            // 先进入设置页面，让用户看到个人信息并有修改选项
            startActivity(new Intent(getActivity(), SettingActivity.class));

        });

        // Tapping the name is a third entry to SettingActivity, with the same guard.
        tvUserName.setOnClickListener(v -> {
            // 防止快速点击
            if (getActivity() instanceof BaseActivity && ((BaseActivity) getActivity()).isViewFastClick(v)) {
                return;
            }
            // 先进入设置页面，让用户看到个人信息并有修改选项
            startActivity(new Intent(getActivity(), SettingActivity.class));
        });

        ll_user_feedback.setOnClickListener(v -> {
            // 防止快速点击
            if (getActivity() instanceof BaseActivity && ((BaseActivity) getActivity()).isViewFastClick(v)) {
                return;
            }
            startActivity(new Intent(getActivity(), FeedBackActivity.class));
        });
        ll_user_agreement.setOnClickListener(v -> {
            // The "agreement" extra selects the page: 1 here, 2 for the privacy row below.
            startActivity(new Intent(getActivity(), UserAgreementActivity.class).putExtra("agreement",1));
        });

        llPrivateAgreement.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), UserAgreementActivity.class).putExtra("agreement",2));
        });
        ll_customer_service.setOnClickListener(v -> {
            // 防止快速点击
            if (getActivity() instanceof BaseActivity && ((BaseActivity) getActivity()).isViewFastClick(v)) {
                return;
            }
            // Opens the dialog that shows the image whose URL was stored in qwCustomer.
            showImageDialog();
        });

        llPointsInfo.setOnClickListener(v -> {
            // 防止快速点击
            if (getActivity() instanceof BaseActivity && ((BaseActivity) getActivity()).isViewFastClick(v)) {
                return;
            }
            startActivity(new Intent(getActivity(), PointsRecordActivity.class));
        });

        ll_money_record.setOnClickListener(v -> {
            // 防止快速点击
            if (getActivity() instanceof BaseActivity && ((BaseActivity) getActivity()).isViewFastClick(v)) {
                return;
            }
            startActivity(new Intent(getActivity(), MoneyRecordActivity.class));
        });

        llUserShop.setOnClickListener(v -> {

            startActivity(new Intent(getActivity(), ShopActivity.class));
        });


        ll_out_login.setOnClickListener(v -> {
            // Only the positive button logs out; the negative button has no listener and just
            // closes the dialog.
            AlertDialog outLogin = new AlertDialog.Builder(getActivity())
                    .setTitle("退出登录")
                    .setMessage("是否要退出登录？")
                    .setPositiveButton("退出", (dialog, which) -> outNumber())
                    .setNegativeButton("取消", null)
                    .show();

            // The window is resized after show(), once the dialog window exists.
            Window window = outLogin.getWindow();
            if (window != null) {
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // For example, a 1080 px wide screen gives 972 px, which is 90% of the width.
                int width = (int) (metrics.widthPixels * 0.9);
                window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        llActivationCode.setOnClickListener(v -> {
            // Opens a dialog and does not send anything until its confirm button is pressed.
            getActivationCode();
        });
        ll_user_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), SystemSettingActivity.class));
            }
        });

        llUserCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), MyCollectionActivity.class));
            }
        });

        llUserClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // classUrl stays null until a showMyClass response has been parsed, so an early
                // tap passes a null "url" extra.
                startActivity(new Intent(getActivity(), MyClassActivity.class).putExtra("url", classUrl));
            }
        });

        llInvitationCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), InvitationCodeActivity.class));
            }
        });

        llInternalLessons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), InternalLessonsActivity.class));
            }
        });

        llLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), HostLiveActivity.class));
            }
        });

        llPayRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), PayRecordActivity.class));
            }
        });

        llStudyHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), StudyHistoryActivity.class));
            }
        });

        llColumnClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), ColumnClassActivity.class));
            }
        });
    }

    //获取用户积分信息
    private void getPoints(int userId) {
        // 检查Activity是否为BaseActivity实例
        if (!(getActivity() instanceof BaseActivity)) {
            // deviceId and the encrypted request helper belong to BaseActivity, so with any other
            // host the request is skipped after logging.
            Log.e(TAG, "Activity 不是 BaseActivity 实例");
            return;
        }

        BaseActivity baseActivity = (BaseActivity) getActivity();

        // 1. 准备参数
        PublicBean publicBean = new PublicBean(baseActivity.deviceId,userId);
        // The request body is CourseDetailBean.Data built from userId and a PublicBean of deviceId
        // and userId. Only getData() is passed on, not the wrapper.
        CourseDetailBean requestBean = new CourseDetailBean();
        requestBean.setData(new CourseDetailBean.Data(userId, publicBean));
        // 2. 发送加密POST请求，使用PointsListBean包装响应
        baseActivity.sendEncryptedPostRequest(Apitool.getPointsRecordUrl(), requestBean.getData(), PointsListBean.class, new BaseActivity.NetworkCallback() {
            // The callback gives an Object; the instanceof check drops any result that was not
            // decoded as PointsListBean.
            @Override
            public void onSuccess(Object result) {
                Log.d(TAG, "onResponse获取用户积分记录: " + result);
                // 检查结果类型并强制转换
                if (result instanceof PointsListBean) {
                    PointsListBean pointsListBean = (PointsListBean) result;
                    // The UI work is handed to updatePointsUI, which switches to the main thread
                    // itself.
                    updatePointsUI(pointsListBean);
                }
            }

            // Failures and errors are only logged, and the points text keeps its previous value.
            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "onFailure获取用户积分记录: " + e.getMessage());
            }

            @Override
            public void onError(String error) {
                Log.d(TAG, "onError获取用户积分记录: " + error);
            }

        });


    }

    /**
     * Returns without change if the fragment is detached or the bean is null. Otherwise the view
     * is updated on the UI thread, because the callback thread is not fixed here.
     */
    private void updatePointsUI(PointsListBean pointsBean) {
        if (getActivity() == null || pointsBean == null) {
            return; // 如果Activity为空或bean无效，直接返回
        }
        getActivity().runOnUiThread(() -> {
            // For example, code 200 with user_points 35 shows "35分". Any other code, or missing
            // data, shows "0分" and toasts the server's message.
            if (pointsBean.getCode() == 200 && pointsBean.getData() != null) {
                // 有数据，更新UI
                int point = pointsBean.getData().getUser_points();
                tvPointsNumber.setText(point + "分");
            } else {
                // 无数据或code不是200，更新UI为0分并显示Toast
                tvPointsNumber.setText("0分");
                // This block already runs on the UI thread, so this runOnUiThread call runs the
                // toast immediately.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), pointsBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });

            }
        });
    }

    //获取用户红包金额
    private void getMoneyRecord(int userId) {
        // 检查Activity是否为BaseActivity实例
        if (!(getActivity() instanceof BaseActivity)) {
            // Same host requirement as getPoints, because the encrypted request helper lives on
            // BaseActivity.
            Log.e(TAG, "Activity 不是 BaseActivity 实例");
            return;
        }
        BaseActivity baseActivity = (BaseActivity) getActivity();

        // 1. 准备参数
        PublicBean publicBean = new PublicBean(baseActivity.deviceId,userId);
        // Built the same way as the points request; only the endpoint and the response class
        // differ.
        CourseDetailBean requestBean = new CourseDetailBean();
        requestBean.setData(new CourseDetailBean.Data(userId, publicBean));
        // 2. 发送加密POST请求，使用RedMoneyListBean包装响应
        baseActivity.sendEncryptedPostRequest(Apitool.getRedEnvelopeRecordUrl(), requestBean.getData(),RedMoneyListBean.class, new BaseActivity.NetworkCallback() {
            // Only a RedMoneyListBean result reaches the UI; other result types are ignored.
            @Override
            public void onSuccess(Object result) {
                Log.d(TAG, "onResponse获取红包记录: " + result);
                if (result instanceof RedMoneyListBean) {
                    RedMoneyListBean pointsListBean = (RedMoneyListBean) result;
                    updateMoneyUI(pointsListBean);
                }
            }

            // Network failures and server errors are only logged; the money text is left
            // unchanged.
            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "onFailure获取红包记录: " + e.getMessage());
            }
            @Override
            public void onError(String error) {
                Log.d(TAG, "onError获取红包记录: " + error);

            }
        });
    }

    /**
     * Runs on the UI thread, and does nothing if the fragment is detached or the bean is null.
     */
    private void updateMoneyUI(RedMoneyListBean redMoneyListBean) {
        if (getActivity() == null || redMoneyListBean == null) {
            return; // 如果Activity为空或bean无效，直接返回
        }
        getActivity().runOnUiThread(() -> {
            // On code 200 with data, the server's transfer_amount_sum string is shown exactly as
            // sent. Otherwise "0元" is shown and the server message is toasted.
            if (redMoneyListBean.getCode() == 200 && redMoneyListBean.getData() != null) {
                // 有数据，更新UI
                String transfer_amount_sum = redMoneyListBean.getData().getTransfer_amount_sum();
                tvMoneyRecord.setText(transfer_amount_sum);
            } else {
                // 更新UI为0元
                tvMoneyRecord.setText("0元");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), redMoneyListBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

    }

    // 显示包含图片的弹窗方法
    public void showImageDialog() {
        // 创建弹窗视图
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_dialog_qw, null);
        // The image view comes from the inflated dialog layout, not from the fragment's view.
        ImageView ivImageInDialog = dialogView.findViewById(R.id.iv_image_in_dialog);

        // Loads the customer-service image URL that onResume read into qwCustomer.
        Glide.with(getActivity()).load(qwCustomer).into(ivImageInDialog);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);

        AlertDialog dialog = builder.create();
        // The transparent window background leaves only the layout's own content visible, without
        // the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        // As with the logout dialog, the size is set after show() so the window already exists.
        Window window = dialog.getWindow();
        if (window != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Same 90% rule as the logout dialog, for example 1080 px becomes 972 px.
            int width = (int) (metrics.widthPixels * 0.9); // 设置为屏幕宽度的90%

            window.setLayout(width,ViewGroup.LayoutParams.WRAP_CONTENT);

        }
    }

    /**
     * Removes only ID and phone; name, unionid and the other keys stay in "userInfo".
     */
    private void outNumber() {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit();
        editor.remove("ID");
        editor.remove("phone");
        // commit() writes synchronously, so the login screen started next already reads the
        // cleared values.
        editor.commit();
        Toast.makeText(getActivity(), "退出登录", Toast.LENGTH_LONG).show();
        Intent intent = new Intent(getActivity(), NewLoginActivity.class);
        // NEW_TASK together with CLEAR_TASK finishes the existing task's activities, including
        // this fragment's host, before the login screen starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); // 清除活动栈
        intent.putExtra("isLogin",1);
        startActivity(intent);

    }

    /**
     * The dialog's confirm button closes the dialog after its handler runs, so a result can only
     * appear as a toast from BindActivationCode.
     */
    private void getActivationCode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_activation_code, null);
        builder.setView(dialogView);

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The field is looked up in the dialog's own view when confirm is pressed, so it
                // holds what the user typed.
                EditText etActivationCode = dialogView.findViewById(R.id.et_activation_code);
                String activationCode = etActivationCode.getText().toString();
                // With no stored login nothing is sent and no message is shown. An empty code is
                // still sent when userId is set.
                if (userId!=0) {
                    BindActivationCode(userId, activationCode);
                }
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The dialog is stored in a field, replacing any earlier one, before show().
        activationCodeDialog = builder.create();
        activationCodeDialog.show();
        Window window = activationCodeDialog.getWindow();
        if (window != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int width = (int) (metrics.widthPixels * 0.9); // 设置为屏幕宽度的90%

            window.setLayout(width,ViewGroup.LayoutParams.WRAP_CONTENT);

        }

    }

    //绑定激活码
    private void BindActivationCode(int userId, String activationCode) {
        // 检查Activity是否为BaseActivity实例
        if (!(getActivity() instanceof BaseActivity)) {
            // Same BaseActivity requirement as the other encrypted requests; otherwise the call
            // only logs.
            Log.e(TAG, "Activity 不是 BaseActivity 实例");
            return;
        }

        BaseActivity baseActivity = (BaseActivity) getActivity();

        // 1. 准备参数
        PublicBean publicBean = new PublicBean(baseActivity.deviceId,userId);
        // The body carries userId, the typed code and the same PublicBean of deviceId and userId.
        UseInviteCodeBean useInviteCodeBean = new UseInviteCodeBean();
        useInviteCodeBean.setData(new UseInviteCodeBean.Data(userId, activationCode, publicBean));
        // 2. 发送加密POST请求，使用ChangeWxBean包装响应
        baseActivity.sendEncryptedPostRequest(Apitool.getUseInviteCodeUrl(), useInviteCodeBean.getData(), ChangeWxBean.class, new BaseActivity.NetworkCallback() {
            // The reply is decoded as ChangeWxBean and checked only for its code and message.
            @Override
            public void onSuccess(Object result) {
                Log.d(TAG, "onResponse激活码绑定: " + result);
                // 检查结果类型并强制转换
                if (result instanceof ChangeWxBean) {
                    ChangeWxBean bean = (ChangeWxBean) result;
                    if (bean != null) {
                        // 检查返回的 code 是否为 200
                        if (bean.getCode() == 200) {
                            // Code 200 shows a fixed success toast; any other code shows the
                            // server's message instead.
                            baseActivity.showLongToast("你的激活码已成功绑定");
                        } else {
                            baseActivity.showLongToast(bean.getMessage());
                        }
                    }
                }
            }

            // Transport failures and errors are only logged, so the user sees no toast in those
            // cases.
            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "onFailure激活码绑定: " + e.getMessage());
            }

            @Override
            public void onError(String error) {
                Log.d(TAG, "onError激活码绑定: " + error);
            }
        });
    }

    //展示我的课程
    private void showMyClass() {
        // The unionId read in onResume is appended directly to the base query string.
        String bindPhoneUlr = myClassUrl + unionId;
        Log.e(TAG, "showMyClass: "+bindPhoneUlr);
        // A new OkHttpClient is built on each call, and showMyClass runs on every onResume.
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .header("Accept-Language", "zh-CN")
                .url(bindPhoneUlr)
                .build();
        Call call = okHttpClient.newCall(request);
        // The activity is captured now because the callbacks run later on an OkHttp thread and
        // post UI work through this reference.
        final Activity activity = getActivity();
        // enqueue runs the request asynchronously; both callbacks run off the main thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On network failure the course entry is still made visible, but classUrl is not
                // updated.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 网络请求失败时也显示入口
                        Log.e(TAG, "showMyClass请求失败: " + e.getMessage());
                        llUserClass.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is kept in res for both the log and
                // parsing.
                String res = response.body().string();
                Log.d(TAG, "showMyClass响应: " + res);

                // 使用Gson解析JSON数据
                Gson gson = new Gson();
                MyClassShowBean bindPhoneNumBean = gson.fromJson(res, MyClassShowBean.class);

                // 验证解析结果并处理有效数据
                if (bindPhoneNumBean != null && bindPhoneNumBean.getMy_kecheng() != null && bindPhoneNumBean.getMy_kecheng().getCode() != null) {
                    // 成功解析并获取到code
                    int code = bindPhoneNumBean.getMy_kecheng().getCode();
                    // classUrl is assigned here, on the OkHttp thread, before the UI update is
                    // posted.
                    classUrl = bindPhoneNumBean.getMy_kecheng().getUrl();
                    // 在主线程更新UI
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The entry is shown in every branch, so the response only decides
                            // whether classUrl gets a value.
                            llUserClass.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    // 解析失败或字段缺失，在主线程同样显示入口
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // When parsing gives no code, the entry is still shown and classUrl
                            // keeps its previous value.
                            llUserClass.setVisibility(View.VISIBLE);
                            Log.w(TAG, "showMyClass: 解析结果为空或不完整，隐藏我的课程入口");
                        }
                    });

                }
            }
        });
    }

}
