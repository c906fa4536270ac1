/*
 * Shows a product detail screen: a carousel of rounded images at the top and a bottom bar. The bar
 * leads back to the shop, into the cart, or to a bottom-sheet dialog for adding to the cart or
 * buying. onCreate runs getData, which fills the image list, builds the banner and looks up the
 * bar views, and then linish, which attaches click handlers to those views. Both shop links start
 * ShopActivity; the cart link sends an "id" extra of 1, which makes ShopActivity open its cart
 * page.
 */
package com.zalvavia.mm.shop.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.shop.dialog.CustomBottomSheetDialog;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerImageAdapter;
import com.youth.banner.holder.BannerImageHolder;
import com.youth.banner.indicator.CircleIndicator;

import java.util.ArrayList;
import java.util.List;

public class ShopInfoActivity extends BaseActivity {

    /**
     * Image addresses for the banner. getData fills this list before getBanner reads it; an empty
     * list would make getBanner log an error and return without setting an adapter.
     */
    List<String> imgList = new ArrayList<>();

    private ImageView ivShopInfoBack;
    private Banner bannerShopInfo;
    private LinearLayout llShopHome, llGoToShopCar;
    private RelativeLayout rlAddShopCar, rlShopBuy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_info);

        // getData must run before linish, because the listeners are set on fields that getData
        // assigns.
        getData();

        linish();
    }

    private void linish() {
        ivShopInfoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        llShopHome.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // No extras are sent, so a newly created ShopActivity opens on its commodities
                // page.
                Intent intent = new Intent(ShopInfoActivity.this, ShopActivity.class);
                startActivity(intent);
            }
        });

        llGoToShopCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到购物车页面
                Intent intent = new Intent(ShopInfoActivity.this, ShopActivity.class);
                // ShopActivity.onResume reads this "id". A value of 1 makes it switch to the cart
                // page and refresh the cart fragment if one exists.
                intent.putExtra("id", 1);
                startActivity(intent);
            }
        });

        rlAddShopCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Adding to the cart and buying open the same dialog, so the choice is only made
               // inside the dialog's callbacks.
               showCartOperationDialog();
            }
        });

        rlShopBuy.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                showCartOperationDialog();
            }
        });
    }

    private void getData() {
        bannerShopInfo = findViewById(R.id.banner_shop_info);
        // 要展示的图片链接数组
        imgList.add("https://img95.699pic.com/photo/50158/6682.jpg_wh300.jpg");
        imgList.add("https://img95.699pic.com/photo/50582/3297.jpg_wh860.jpg");
        imgList.add("https://img95.699pic.com/photo/50158/6682.jpg_wh300.jpg");
        imgList.add("https://img95.699pic.com/photo/50582/3297.jpg_wh860.jpg");
        imgList.add("https://img95.699pic.com/photo/50158/6682.jpg_wh300.jpg");
        getBanner();

        // These lookups must stay in getData, because linish uses each of these fields.
        ivShopInfoBack = findViewById(R.id.iv_shop_info_back);
        llShopHome = findViewById(R.id.ll_shop_home);
        llGoToShopCar = findViewById(R.id.ll_go_to_shop_car);
        rlAddShopCar = findViewById(R.id.rl_add_shop_car);
        rlShopBuy = findViewById(R.id.rl_shop_buy);

    }

    private void getBanner() {
        // 1. 检查banner是否为null
        if (bannerShopInfo == null) {
            Log.e("Banner", "bannerShop is null");
            return;
        }

        // 2. 检查imgList是否为空
        if (imgList == null || imgList.isEmpty()) {
            Log.e("Banner", "imgList is empty");
            return;
        }

        // 3. 设置适配器
        BannerImageAdapter<String> stringbannerImageAdapter = new BannerImageAdapter<String>(imgList) {
            @Override
            public void onBindView(BannerImageHolder holder, String data, int position, int size) {
                // Each page loads its address through Glide into the holder's ImageView, with
                // corners rounded by a radius of 30 pixels.
                Glide.with(holder.itemView)
                        .load(data)
                        .apply(RequestOptions.bitmapTransform(new RoundedCorners(30)))
                        .into(holder.imageView);
            }
        };
        bannerShopInfo.setAdapter(stringbannerImageAdapter);

        // 4. 绑定生命周期
        bannerShopInfo.addBannerLifecycleObserver(this);

        // 5. 设置指示器
        bannerShopInfo.setIndicator(new CircleIndicator(this));
        bannerShopInfo.setIndicatorSelectedColor(Color.RED);
        bannerShopInfo.setIndicatorNormalColor(Color.GRAY);
        bannerShopInfo.setIndicatorSpace(20);
        bannerShopInfo.setIndicatorGravity(1);

        // 6. 设置轮播参数
        bannerShopInfo.setLoopTime(3000L);
        // Each page is shown for 3000 ms before the next one, and the slide between pages takes
        // 800 ms.
        bannerShopInfo.setScrollTime(800);

        // 7. 启动轮播
        bannerShopInfo.start();
    }

    private void showCartOperationDialog() {
        CustomBottomSheetDialog dialog = new CustomBottomSheetDialog();
        dialog.setOnItemClickListener(new CustomBottomSheetDialog.OnItemClickListener() {
            @Override
            public void onItemClick(int position, String text) {
                // The toast reports the position and the text of the item tapped in the dialog.
                Toast.makeText(ShopInfoActivity.this, "点击了" + position + "个，" + text, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAddClick() {

            }

            @Override
            public void onDownClick() {

            }
        });
        // The dialog is shown as a fragment in this activity's fragment manager, under the tag
        // "cart_operation_dialog".
        dialog.show(getSupportFragmentManager(), "cart_operation_dialog");
    }
}
