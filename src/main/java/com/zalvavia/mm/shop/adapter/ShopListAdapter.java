/*
 * Shows a shopping-cart list of ShopBean rows, each with a selection checkbox, an editable
 * quantity with plus and minus buttons, and a product image. Selection lives in the public flag
 * array indexed by adapter position, and getSum1 adds quantity times getPhotoId over the selected
 * rows. onCreateViewHolder wires image taps to open a product web page chosen by the row's title.
 * onBindViewHolder fills the row, keeps the quantity field in step with the bean through a
 * TextWatcher, and forwards checkbox, quantity and button events to the OnItemClickListener. That
 * listener must be set through setOnItemClickListener before rows are bound and tapped, because
 * the checkbox and button handlers call it directly.
 */
package com.zalvavia.mm.shop.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.R;
import com.zalvavia.mm.shop.bean.ShopBean;

import java.util.List;

public class ShopListAdapter extends RecyclerView.Adapter<ShopListAdapter.ViewHolder> {
    private int position;
    private List<ShopBean> list;
    /**
     * Holds one selection flag per adapter position, independent of the list size; positions of
     * 100 and above index past the array, so the list must stay under 100 rows while the selection
     * and total paths run.
     */
    public boolean[] flag = new boolean[100];
    public int sum = 0;
    public int sum1 = 0;
    TextView priceAll;

    OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * OnItemClick fires on a checkbox change or a parsed typed quantity; the add and down
     * callbacks receive the holder so the host can change its quantity field.
     */
    public interface OnItemClickListener {
        void OnItemClick(int position);

        void photo_addClick(ViewHolder holder, View v, int position);

        void photo_downClick(ViewHolder holder, View v, int position);
    }

    /**
     * Recomputes from zero on every call and also stores the result in sum1, using getPhotoId as
     * the unit price, which matches the price text that onBindViewHolder builds from it. Example:
     * rows 0 and 2 are flagged with num 2 at 30 and num 1 at 15, giving 2*30 + 1*15 = 75;
     * unflagged rows add nothing.
     */
    public int getSum1() {

        sum1 = 0;
        for (int i = 0; i < list.size(); i++) {
            if (flag[i]) {
                sum1 += list.get(i).getNum() * list.get(i).getPhotoId();
                Log.e("TAG", "getSum1数量: " + list.get(i).getNum());
                Log.e("TAG", "getSum1单价: " + list.get(i).getPhotoId());
                Log.e("TAG", "getSum1总价: " + sum1);
            }
        }
        return sum1;
    }

    /**
     * Keeps the given list by reference, so quantity edits write straight into its ShopBean
     * objects.
     */
    public ShopListAdapter(List<ShopBean> list) {
        super();
        this.list = list;
    }



    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_shop_list_latout, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        // A second, separately inflated cart layout; the plus and minus handlers below look up its
        // priceall view to write the total, then show that text in a toast. The ViewHolder built
        // from it on the next line is not kept.
        View view1 = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_shop_car, parent, false);
        new ViewHolder(view1);
        viewHolder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the tapped position in the position field before the check below, so it
                // can hold NO_POSITION when the early return happens.
                setPosition(viewHolder.getAdapterPosition());
                int i = viewHolder.getAdapterPosition();
                if (i == RecyclerView.NO_POSITION) {
                    return;
                }
                Uri uri;
                ShopBean merchandiseBean = list.get(i);
                // The page is chosen by exact title match, so a title that differs in any
                // character, including the leading space in one entry, falls through to an empty
                // Uri.
                if (merchandiseBean.getText1().equals("5G手机 小米 红米")) {
                    uri = Uri.parse("https://item.jd.com/100018761109.html");
                } else if (merchandiseBean.getText1().equals("全友家居餐桌椅")) {
                    uri = Uri.parse("https://item.jd.com/10023842249226.html");
                } else if (merchandiseBean.getText1().equals("15.6英寸轻薄游戏本")) {
                    uri = Uri.parse("https://item.jd.com/100018633249.html");
                } else if (merchandiseBean.getText1().equals("圣闲女童爱莎公主裙")) {
                    uri = Uri.parse("https://item.jd.com/10022335886010.html");
                } else if (merchandiseBean.getText1().equals("高钙儿童纯牛奶")) {
                    uri = Uri.parse("https://item.jd.com/8534207.html");
                } else if (merchandiseBean.getText1().equals("男女同款厚底熊猫鞋")) {
                    uri = Uri.parse("https://item.jd.com/100014205656.html");
                } else if (merchandiseBean.getText1().equals("一次性医用外科口罩")) {
                    uri = Uri.parse("https://item.jd.com/100027703540.html");
                } else if (merchandiseBean.getText1().equals("苹果13promax手机壳")) {
                    uri = Uri.parse("https://item.jd.com/10040851500488.html");
                } else if (merchandiseBean.getText1().equals("佳洁士3D炫白牙膏")) {
                    uri = Uri.parse("https://item.jd.com/100031564120.html");
                } else if (merchandiseBean.getText1().equals("大连美早樱桃")) {
                    uri = Uri.parse("https://item.jd.com/7170704.html");
                } else if (merchandiseBean.getText1().equals("华为nova9")) {
                    uri = Uri.parse("https://item.jd.com/10036491869801.html");
                } else if (merchandiseBean.getText1().equals("蓝牙耳机")) {
                    uri = Uri.parse("https://item.jd.com/10032573727362.html");
                } else if (merchandiseBean.getText1().equals(" T9民谣吉他")) {
                    uri = Uri.parse("https://item.jd.com/11820243915.html#none");
                } else if (merchandiseBean.getText1().equals("卡西欧（CASIO）手表")) {
                    uri = Uri.parse("https://item.jd.com/1198996.html");
                } else {
                    uri = Uri.parse("");
                }

                //创建一个意图对象指定行为
                Intent intent = new Intent();
                //指定打开系统浏览器行为
                intent.setAction(Intent.ACTION_VIEW);
                //指定要打开的网址
                intent.setData(uri);
                //开启打开系统浏览器的意图
                parent.getContext().startActivity(intent);
            }
        });
        // Each bind replaces this listener with one that forwards to photo_addClick, so this
        // increment only applies to a holder that has not been bound yet.
        viewHolder.photo_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = viewHolder.getAdapterPosition();
                ShopBean merchandiseBean = list.get(position);
                int temp = merchandiseBean.getNum();
                merchandiseBean.setNum(temp + 1);
                viewHolder.num.setText(temp + 1 + "");
                // The total is recomputed only when the changed row is selected, because
                // unselected rows contribute nothing to getSum1.
                if (flag[position]) {
                    priceAll = view1.findViewById(R.id.priceall);
                    priceAll.setText("一共：" + getSum1() + ".0元");
                    Toast.makeText(v.getContext(), priceAll.getText() + "", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Each bind also replaces this listener, with one that forwards to photo_downClick.
        viewHolder.photo_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = viewHolder.getAdapterPosition();
                ShopBean merchandiseBean = list.get(position);
                // Clamped at zero: a num of 0 gives -1, which becomes 0, so tapping minus on an
                // empty quantity leaves it at 0.
                int temp = merchandiseBean.getNum() - 1;
                if (temp < 0) {
                    temp = 0;
                }
                merchandiseBean.setNum(temp);
                viewHolder.num.setText(temp + "");
                if (flag[position]) {
                    priceAll = view1.findViewById(R.id.priceall);
                    priceAll.setText("一共：" + getSum1() + ".0元");
                    Toast.makeText(v.getContext(), priceAll.getText() + "", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return viewHolder;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        final ShopBean merchandiseBean = list.get(position);
        holder.text1.setText(merchandiseBean.getText1());
        holder.text2.setText(merchandiseBean.getText2());
        holder.price.setText(merchandiseBean.getPhotoId() + ".0");
        // The current watcher is kept in the view's tag so a recycled holder can drop the watcher
        // from its previous position; without this, several watchers would each write into a
        // different row's bean.
        if (holder.num.getTag() instanceof TextWatcher) {
            holder.num.removeTextChangedListener((TextWatcher) holder.num.getTag());
        }
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int arg1, int arg2, int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int arg1, int arg2, int arg3) {


            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    String inputText = editable.toString(); // 获取用户输入的文字

                    if (!inputText.isEmpty()) {

                        int temp = Integer.parseInt(inputText); // 将用户输入的文字转换为整数

                        list.get(position).setNum(temp);

                        if (onItemClickListener != null) {
                            onItemClickListener.OnItemClick(position);

                        }
                    }

                } catch (NumberFormatException e) {
                    // This setText runs while the watcher is still attached, so it re-enters
                    // afterTextChanged, parses 0 and notifies OnItemClick.
                    holder.num.setText("0");
                    list.get(position).setNum(0);
                }


            }
        };
        // The text is set before the watcher is added, so filling the field here neither writes
        // back to the bean nor fires OnItemClick.
        holder.num.setText(merchandiseBean.getNum() + "");
        holder.num.addTextChangedListener(textWatcher);

        holder.num.setTag(textWatcher);


        // getPrice supplies the drawable resource id for the image, while the price text above
        // comes from getPhotoId.
        holder.photo.setImageResource(merchandiseBean.getPrice());
        // The checkbox label is the 1-based row number, so position 0 shows 1.
        holder.radio.setText(position + 1 + "");
        // The listener is cleared before restoring the checked state, so a recycled checkbox does
        // not write its old state into flag or notify the host.
        holder.radio.setOnCheckedChangeListener(null);
        holder.radio.setChecked(flag[position]);
        holder.radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is written before the host is notified, so a getSum1 call inside
                // OnItemClick already sees the new selection.
                flag[position] = isChecked;
                onItemClickListener.OnItemClick(position);
            }
        });
        holder.photo_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the holder so the host can update the quantity shown in num.
                onItemClickListener.photo_addClick(holder, view, position);
            }
        });
        holder.photo_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClickListener.photo_downClick(holder, view, position);
            }
        });
    }


    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * num is public so hosts handling photo_addClick or photo_downClick can read or set the
     * quantity field.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView photo;
        TextView photo_add;
        TextView photo_down;
        TextView text1;
        TextView text2;
        TextView price;
        public EditText num;
        CheckBox radio;

        public ViewHolder(View view) {
            super(view);
            photo = view.findViewById(R.id.photo);
            photo_add = view.findViewById(R.id.tv_photo_add);
            photo_down = view.findViewById(R.id.tv_ptoto_down);
            text1 = view.findViewById(R.id.text1);
            text2 = view.findViewById(R.id.test2);
            price = view.findViewById(R.id.price);
            num = view.findViewById(R.id.et_num);
            radio = view.findViewById(R.id.radio);
        }
    }

    /**
     * Returns the position last recorded by an image tap, or the field's initial 0 before any tap;
     * it can hold NO_POSITION.
     */
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
