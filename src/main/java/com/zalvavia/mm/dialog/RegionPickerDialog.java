/*
 * Shows a bottom-anchored dialog for picking a region through three levels (province, then city,
 * then county) read from the city.json asset. The first dialog built starts a background thread
 * that parses the asset into static fields shared by every later instance. That thread also fills
 * in pinyin and first letters, indexes every region by code, and then posts showCurrentLevel to
 * the UI thread; later instances draw at once. Tapping an item with children moves one level down,
 * while tapping a leaf hands the chosen regions to the listener and dismisses. The side index bar
 * scrolls the list to the first item with the chosen letter.
 */
package com.zalvavia.mm.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.promeg.pinyinhelper.Pinyin;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.RegionAdapter;
import com.zalvavia.mm.bean.RegionBean;
import com.zalvavia.mm.tool.SideIndexBar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegionPickerDialog extends Dialog implements SideIndexBar.OnLetterChangeListener {

    private static final String TAG = "RegionPicker";

    private TextView tvTitle, tvBreadcrumb;
    private RecyclerView rvCities;
    private RegionAdapter adapter;
    private SideIndexBar sideIndexBar;

    /**
     * Static, so the asset is parsed once per process; sCodeMap holds regions of every depth keyed
     * by code, which lets levels 1 and 2 find their parent through mParentCode.
     */
    private static List<RegionBean> sAllProvinces;
    private static Map<String, RegionBean> sCodeMap;

    /**
     * 0 shows provinces, 1 cities, 2 counties; only onItemClick raises it and nothing here lowers
     * it.
     */
    private int mLevel = 0;
    /**
     * Code of the region whose children are listed at levels 1 and 2; level 0 ignores it.
     */
    private String mParentCode = "";
    private RegionBean mSelectedProvince, mSelectedCity;
    private Window window;
    private WindowManager.LayoutParams params;

    private OnRegionSelectedListener listener;

    public RegionPickerDialog(@NonNull Context context) {
        super(context, R.style.RegionPickerDialogTheme);
        setContentView(R.layout.dialog_region_picker);

        tvTitle = findViewById(R.id.tv_title);
        tvBreadcrumb = findViewById(R.id.tv_breadcrumb);
        rvCities = findViewById(R.id.rv_cities);
        sideIndexBar = findViewById(R.id.side_index_bar);

        findViewById(R.id.iv_close).setOnClickListener(v -> dismiss());

        rvCities.setLayoutManager(new LinearLayoutManager(context));
        adapter = new RegionAdapter();
        rvCities.setAdapter(adapter);

        // 点击事件：进入下级或选完第三级
        adapter.setOnItemClickListener((bean, pos) -> onItemClick(bean));

        // 侧边栏联动
        sideIndexBar.setOnLetterChangeListener(this);

        // Loads only while the static list is unset; otherwise the data already carries pinyin and
        // codes, so the current level is drawn directly.
        if (sAllProvinces == null) {
            new Thread(() -> {
                try {
                    // 1. 读取 JSON 文件
                    InputStream is = context.getAssets().open("city.json");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    reader.close();

                    // 2. 解析 JSON
                    Type type = new TypeToken<List<RegionBean>>(){}.getType();
                    sAllProvinces = new Gson().fromJson(sb.toString(), type);

                    // --- 重要调试日志 ---
                    Log.d(TAG, "JSON parsed, provinces count: " + sAllProvinces.size());

                    // Created before the walk because fillPinyinAndIndex writes every region into
                    // it.
                    sCodeMap = new HashMap<>();

                    // 3. 递归填充拼音和索引
                    fillPinyinAndIndex(sAllProvinces);

                    // 4. 切回主线程刷新 UI
                    ((Activity) context).runOnUiThread(this::showCurrentLevel);
                } catch (Exception e) {
                    Log.e(TAG, "Load error", e);
                }
            }).start();
        } else {
            showCurrentLevel();
        }
        window = this.getWindow();
        if(window != null) {
            window.setGravity(Gravity.BOTTOM);
            params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            params.y = 0;
        }
    }

    /**
     * Depth-first walk: a region with a name gets pinyin joined with no separator and the
     * upper-cased first character of it, is stored by code, then its children are visited. A
     * region with no name is skipped along with all its children, and a repeated code keeps the
     * last region seen.
     */
    private void fillPinyinAndIndex(List<RegionBean> list) {
        if (list == null) return;
        for (RegionBean bean : list) {
            if (bean == null) continue;
            String name = bean.getName();
            if (name == null || name.isEmpty()) {
                Log.e(TAG, "Null name found");
                continue;
            }
            // A bean whose pinyin is already set keeps its existing first letter.
            if (bean.getPinyin() == null) {
                String pinyin = Pinyin.toPinyin(name, "");
                bean.setPinyin(pinyin);
                bean.setFirstLetter(pinyin.substring(0, 1).toUpperCase());
            }
            sCodeMap.put(bean.getCode(), bean);
            fillPinyinAndIndex(bean.getChildren());
        }
    }

    /**
     * Rebuilds the list on each call. Level 0 lists all provinces, while levels 1 and 2 list the
     * children of the region found under mParentCode, or nothing if it is absent. Level 2 never
     * sets a highlighted name, so currentSelectedName stays null there.
     */
    private void showCurrentLevel() {
        tvTitle.setText("选择地址");
        List<RegionBean> dataToShow = new ArrayList<>();
        String currentSelectedName = null;

        if (mLevel == 0) {
            // --- 第一级：省份 ---
            tvBreadcrumb.setVisibility(View.GONE);
            dataToShow.addAll(sAllProvinces);
            if (mSelectedProvince != null)
                currentSelectedName = mSelectedProvince.getName();
        } else if (mLevel == 1) {
            // --- 第二级：城市 ---
            tvBreadcrumb.setVisibility(View.VISIBLE);
            // mSelectedProvince was set by the click that moved to level 1.
            tvBreadcrumb.setText(mSelectedProvince.getName());
            RegionBean parent = sCodeMap.get(mParentCode);
            if (parent != null && parent.getChildren() != null) dataToShow.addAll(parent.getChildren());

            // 获取已选择的城市名称用于高亮
            if (mSelectedCity != null) currentSelectedName = mSelectedCity.getName();
        } else if (mLevel == 2) {
            // --- 第三级：区县 ---
            tvBreadcrumb.setVisibility(View.VISIBLE);
            tvBreadcrumb.setText(mSelectedProvince.getName() + " > " + mSelectedCity.getName());
            RegionBean parent = sCodeMap.get(mParentCode);
            if (parent != null && parent.getChildren() != null) dataToShow.addAll(parent.getChildren());
        }

        // 更新适配器状态
        adapter.setSelectedName(currentSelectedName);
        adapter.setData(dataToShow);
    }

    /**
     * Trace: tapping a province with children at level 0 sets level 1, mParentCode to its code and
     * mSelectedProvince to it. Tapping a city with children then sets level 2 and mSelectedCity.
     * If a city at level 1 has no children, the listener gets the province, mSelectedCity (still
     * null unless set earlier), and that city as the county.
     */
    private void onItemClick(RegionBean bean) {
        if (bean.hasChildren()) {
            // 进入下一级
            mLevel++;
            mParentCode = bean.getCode();
            if (mLevel == 1) mSelectedProvince = bean;
            if (mLevel == 2) mSelectedCity = bean;
            showCurrentLevel();
        } else {
            // 选择完成
            if (listener != null) listener.onSelected(mSelectedProvince, mSelectedCity, bean);
            dismiss();
        }
    }

    @Override
    public void onLetterSelected(String letter, int position) {
        // -1 means no listed item has that letter, so the list stays where it is.
        int targetPos = adapter.findPositionByLetter(letter);
        if (targetPos != -1) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) rvCities.getLayoutManager();
            // An offset of 0 puts the matched item at the top edge.
            layoutManager.scrollToPositionWithOffset(targetPos, 0);
        }
    }

    @Override
    public void onLetterReleased() {
    }

    public void setOnRegionSelectedListener(OnRegionSelectedListener l) {
        this.listener = l;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each time focus is gained, the soft-input mode is set to show the keyboard always and
        // pan the window.
        if (hasFocus && window != null) {
            WindowManager.LayoutParams attrs = window.getAttributes();
            // 平移窗口，并始终显示软键盘
            attrs.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
            window.setAttributes(attrs);
        }
    }

    public interface OnRegionSelectedListener {
        /**
         * The city argument can be null when a level-1 region has no children.
         */
        void onSelected(RegionBean province, RegionBean city, RegionBean county);
    }

}
