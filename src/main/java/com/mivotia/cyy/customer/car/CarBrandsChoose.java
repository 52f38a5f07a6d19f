package com.mivotia.cyy.customer.car;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.BaseSubmitActivity;
import com.mivotia.cyy.customer.common.RequestByHttpPost;
import com.mivotia.cyy.customer.common.ToastUtil;
import com.mivotia.cyy.customer.controls.atozchooser.CarBrand;
import com.mivotia.cyy.customer.controls.atozchooser.MyAdapter;
import com.mivotia.cyy.customer.controls.atozchooser.PinyinComparator;
import com.mivotia.cyy.customer.controls.atozchooser.SideBar;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 品牌选择
 */
public class CarBrandsChoose extends BaseSubmitActivity implements AdapterView.OnItemClickListener{
    /**
     * True while the model side menu is open. onBackPressed uses it to close the menu instead of
     * leaving.
     */
    private boolean ismenucarlistshown=false;
    SideBar list_atozlist_carbrandc;//字母表
    ListView list_brandlist_carbrandc,lv_carslist_cclist;//品牌列表、车型列表
    String rv;
    JSONObject jso;
    JSONArray jarr,jarr_models;
    MyHandler handler;
    List<CarBrand> list;
    private TextView overlay;
    private View head;
    //侧滑菜单
    private SlidingMenu menu_carlist;
    private WindowManager mWindowManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.carbrandschoose, R.string.carbrandch);
    }
    @Override
    public void initControl() {
        list_atozlist_carbrandc=(SideBar)findViewById(R.id.list_atozlist_carbrandc);
        list_brandlist_carbrandc=(ListView)findViewById(R.id.list_brandlist_carbrandc);
        handler=new MyHandler();
        //设置右侧触摸监听
        overlay=(TextView)LayoutInflater.from(this).inflate(R.layout.overlay, null);
        // The overlay is added straight to the WindowManager, not to the layout, so onDestroy has
        // to remove it or the window keeps it.
        overlay.setVisibility(View.INVISIBLE);
        head = LayoutInflater.from(this).inflate(R.layout.head, null);
        list_brandlist_carbrandc.addHeaderView(head);
        mWindowManager=(WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Not focusable and not touchable, so the letter hint floats above the list without taking
        // key or touch events.
        WindowManager.LayoutParams lp= new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION, 
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
        mWindowManager.addView(overlay, lp);
        // The side bar shows the currently touched letter in this overlay.
        list_atozlist_carbrandc.setTextView(overlay);
        //加载品牌
        carsBrandsList();
        // The response is delivered through a main-thread handler, which cannot run before this
        // method returns, so the menu and its model list exist by then.
        InitCarListSlidingMenu();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 移除添加到窗口的字母提示
        if(mWindowManager!=null&&overlay!=null){
            mWindowManager.removeView(overlay);
        }
    }
    /**
     * 获取所有品牌和车型
     */
    private void carsBrandsList() {
        // The request runs off the main thread. The parsed JSON is kept in jso, and only the code
        // is posted for the handler to read back. On any exception -1 is posted with the error text.
        Thread tr=new Thread(){
            @Override
            public void run(){
                String url= getResources().getString(R.string.interfacebase) + "carsBrandsList";
                Map<String,String> params = new HashMap<String, String>();
                try{
                    rv= RequestByHttpPost.doPost(params,url,CarBrandsChoose.this);
                    jso=new JSONObject(rv);
                    sendMsg(jso.getInt("code"));
                }catch(Exception e){
                    e.printStackTrace();
                    rv=getString(R.string.error);
                    sendMsg(-1);
                }
            }
        };
        tr.start();
    }
    /**
     * 车型选择的侧滑菜单控件
     */
    private void InitCarListSlidingMenu(){
        menu_carlist=new SlidingMenu(this);
        menu_carlist.setMode(SlidingMenu.RIGHT);
        // 设置触摸屏幕的模式
        menu_carlist.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        menu_carlist.setBehindOffsetRes(R.dimen.slidingmenucarslist_offset);
        // 设置渐入渐出效果的值
        menu_carlist.setFadeDegree(0.35f);
        // 把滑动菜单添加到当前Activity中，可选值SLIDING_CONTENT ， SLIDING_WINDOW
        menu_carlist.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        // 为侧滑菜单设置布局
        menu_carlist.setMenu(R.layout.carschoose);
        // The model list is inside the menu layout, so it can only be found after setMenu.
        if(lv_carslist_cclist==null){
            lv_carslist_cclist=(ListView)menu_carlist.findViewById(R.id.lv_carslist_cclist);
        }
        menu_carlist.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                ismenucarlistshown=true;
            }
        });
        menu_carlist.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                ismenucarlistshown=false;
            }
        });
    }
    /**
     *重写返回事件  
     */
    @Override
    public void onBackPressed(){
        if(ismenucarlistshown){
            menu_carlist.showContent();
        }else{
            super.onBackPressed();
        }
    }
    private void sendMsg(int flag){
        Message msg=new Message();
        msg.what=flag;
        handler.sendMessage(msg);
    }
    @Override
    public void onClick(View view) {
        switch(view.getId()){
        case R.id.tv_back:
            setResult(RESULT_CANCELED);
            finish();
            break;
        }
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        switch(parent.getId()){
        case R.id.list_brandlist_carbrandc:
            try {
                // 列表有头部视图，位置需减一；列表已按字母排序，按品牌名取回其车型
                String brand=list.get(position-1).getName();
                for(int i=0;i<jarr.length();i++){
                    if(jarr.getJSONObject(i).getString("brand").equals(brand)){
                        jarr_models=jarr.getJSONObject(i).getJSONArray("models");
                    }
                }
                lv_carslist_cclist.setAdapter(null);
                // jarr_models is kept so a later tap on the model list can read modelId and model
                // at the same position.
                CarChooseAdapter cca=new CarChooseAdapter(this,jarr_models);
                lv_carslist_cclist.setAdapter(cca);
                lv_carslist_cclist.setOnItemClickListener(this);
                // Opens the model menu. The opened listener then sets ismenucarlistshown, so back
                // closes the menu first.
                menu_carlist.toggle();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            break;
        case R.id.lv_carslist_cclist:
            try {
                Intent it=new Intent();
                // The model list has no header view, so position indexes jarr_models directly.
                int modelId=jarr_models.getJSONObject(position).getInt("modelId");
                String model=jarr_models.getJSONObject(position).getString("model");
                it.putExtra("modelId", modelId);
                it.putExtra("model", model);
                // Returns the choice with RESULT_OK. The back arrow returns 0 instead, which
                // CarEdit treats as no choice.
                setResult(RESULT_OK,it);
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        default:
            break;
        }
    }
    class MyHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            if(!Thread.currentThread().isInterrupted()){
                // Only code 0 fills the list. -1 toasts the error; other codes are ignored and the
                // brand list stays empty.
                switch(msg.what){
                case 0: 
                    try {
                        // jso was assigned on the worker thread before the message was sent, so it
                        // holds the response that produced this code.
                        jarr=jso.getJSONObject("data").getJSONArray("list");
                        list=new ArrayList<CarBrand>();
                        for(int i=0;i<jarr.length();i++){
                            JSONObject jobj_tmp=jarr.getJSONObject(i);
                            String simpleCode=jobj_tmp.getString("simpleCode");
                            String brandName=jobj_tmp.getString("brand");
                            String brandIcon=jobj_tmp.getString("brandIcon");
                            CarBrand m=new CarBrand(simpleCode, brandName,brandIcon);
                            list.add(m);
                        }
                        //根据a-z进行排序源数据       
                        Collections.sort(list, new PinyinComparator());
                        MyAdapter adapter = new MyAdapter(CarBrandsChoose.this, list);
                        list_brandlist_carbrandc.setAdapter(adapter);
                        list_atozlist_carbrandc.setListView(list_brandlist_carbrandc);
                        list_brandlist_carbrandc.setOnItemClickListener(CarBrandsChoose.this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case -1:
                    ToastUtil.show(CarBrandsChoose.this,rv);
                    break;
                }
            }
            super.handleMessage(msg);
        }
    }
}
