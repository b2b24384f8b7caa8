/*
 * Shows agreement text in a dialog that cannot be cancelled, splits the text into pages that fit
 * the content view, and offers left and right page buttons plus either one confirm button or an
 * accept/reject pair. show resets the paging state, parses the HTML, inflates and wires the views,
 * sizes the window, then displays it. Pages are cut lazily: the first on the first pre-draw, once
 * the view has a measured size, and each later one when nextPage moves past the cached list.
 * mShowedLastCharPos marks how far the text has been cut, and mTotalPage stays 0 until hasNextPage
 * finds no non-blank text left. The arrow buttons' clickable state is the only guard on paging.
 */
package com.netease.ntunisdk.base.protocol.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Paint;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.protocol.data.ProtocolProvider;

import java.util.ArrayList;

/**
 * <p>
 * 用户协议、隐私政策弹框类
 */
public class ProtocolDialog implements View.OnClickListener {
    private static final String TAG = "UniSDK-protocol-dialog";

    /**
     * Cached page layouts; page n is at index n - 1, and crateTextPage appends pages strictly in
     * order.
     */
    private ArrayList<StaticLayout> mPageList;

    private TextPaint mTextPaint;
    /**
     * 页面序号
     */
    private int mCurPage;
    /**
     * 总共多少页面
     */
    private int mTotalPage;
    /**
     * 文本显示的字的大小，单位为dp
     */
    private static final int TEXT_PAINT_SIZE = 14;
    /**
     * 已经显示到的文本的最后1个字符序号
     */
    private int mShowedLastCharPos;

    /**
     * 框内文本总长度
     */
    private int mContentTextLength;
    /**
     * 框内文本
     */
    private CharSequence mContentText;
    /**
     * 是否还有剩下的文本未显示
     */
    private boolean mHasNextPage;

    //xml控件
    private ProtocolContentView mContentTextView;
    private ImageView mLeftPageBtn;
    private ImageView mRightPageBtn;
    private TextView mPageTextView;

    /**
     * Measured pixel size of the content view, read once in initTextPage; the width is the layout
     * width and the height is the cut-off for each page.
     */
    private int mTextViewWidth;
    private int mTextViewHeight;

    /**
     * The pre-draw listener is never removed and fires before every frame, so this flag limits the
     * page setup to the first call.
     */
    private boolean mInitPageFlag;
    private Dialog mDialog;
    private Activity mActivity;
    //uid
    private String mUid;

    public ProtocolDialog(Activity activity, String uid) {
        this.mActivity = activity;
        this.mUid = uid;
    }

    /**
     * 展示协议弹框
     *
     * @param content   协议内容
     * @param singleBtn 是否仅显示1个确认按钮
     */
    public void show(String content, boolean singleBtn) {
        // Null or empty content shows nothing and leaves the previous state untouched.
        if (!TextUtils.isEmpty(content)) {
            mCurPage = 1;
            mShowedLastCharPos = 0;
            mHasNextPage = true;
            // Character offsets used for paging index into this parsed, styled text, not into the
            // raw HTML string.
            mContentText = Html.fromHtml(content.trim());
            mContentTextLength = mContentText.length();
            initDialogView(singleBtn);
            setDialogWindowAttributes();
            mDialog.show();
        }
    }

    /**
     * 初始化协议弹框内的各个视图
     */
    @SuppressLint("InflateParams")
    private void initDialogView(boolean singleBtn) {
        RelativeLayout dialogView = (RelativeLayout) LayoutInflater.from(mActivity).inflate(getResId("unisdk_protocol_view", "layout"),
                null);
        mContentTextView = (ProtocolContentView) dialogView.findViewById(getResId("unisdk_protocol_tv", "id"));
        mContentTextView.setDialog(this);

        //这个ViewTreeObserver是为了等待条目View加载完毕才去进行文本绘制页面设置。因为绘制分页文字需要TextView上面控件的宽和高，
        // 如果采用传统加载，那么XML才入的控件是无法加载出长宽的。
        ViewTreeObserver vto = mContentTextView.getViewTreeObserver();
        // Returning true lets each frame draw normally; page setup waits until here because the
        // view has no measured size before layout.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                initTextPage();
                return true;
            }
        });

        mPageTextView = (TextView) dialogView.findViewById(getResId("unisdk_protocol_page_tv", "id"));

        mLeftPageBtn = (ImageView) dialogView.findViewById(getResId("unisdk_protocol_left_btn", "id"));
        mLeftPageBtn.setOnClickListener(this);

        mRightPageBtn = (ImageView) dialogView.findViewById(getResId("unisdk_protocol_right_btn", "id"));
        mRightPageBtn.setOnClickListener(this);

        if (singleBtn) {
            dialogView.findViewById(getResId("unisdk_protocol_accept_btn", "id")).setVisibility(View.GONE);
            dialogView.findViewById(getResId("unisdk_protocol_reject_btn", "id")).setVisibility(View.GONE);
            Button confirmBtn = (Button) dialogView.findViewById(getResId("unisdk_protocol_confirm_btn", "id"));
            confirmBtn.setVisibility(View.VISIBLE);
            confirmBtn.setOnClickListener(this);
        } else {
            dialogView.findViewById(getResId("unisdk_protocol_confirm_btn", "id")).setVisibility(View.GONE);
            Button acceptBtn = (Button) dialogView.findViewById(getResId("unisdk_protocol_accept_btn", "id"));
            Button rejectBtn = (Button) dialogView.findViewById(getResId("unisdk_protocol_reject_btn", "id"));
            acceptBtn.setVisibility(View.VISIBLE);
            acceptBtn.setOnClickListener(this);

            rejectBtn.setVisibility(View.VISIBLE);
            rejectBtn.setOnClickListener(this);
        }

        mDialog = new Dialog(mActivity, getResId("unisdk_protocol_dialog", "style"));
        mDialog.setContentView(dialogView);
        // Back key and outside touches cannot close the dialog, so only the confirm, accept or
        // reject buttons dismiss it.
        mDialog.setCancelable(false);
    }

    /**
     * 设置协议弹框界面显示的范围，横屏与竖屏使用不同的宽高比例
     */
    private void setDialogWindowAttributes() {
        Window dialogWindow = mDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        Display d = mActivity.getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
        int screenWidth = d.getWidth();
        int screenHeight = d.getHeight();

        UniSdkUtils.i(TAG, String.format("screenWidth = %d,screenHeight = %d", screenWidth, screenHeight));
        // A 1920x1080 landscape screen gives a 1248x918 window; the same screen in portrait,
        // 1080x1920, gives 918x1248.
        if (screenWidth >= screenHeight) {
            //横屏显示
            lp.width = (int) (screenWidth * 0.65);
            lp.height = (int) (screenHeight * 0.85);
        } else {
            //竖屏显示
            lp.width = (int) (screenWidth * 0.85);
            lp.height = (int) (screenHeight * 0.65);
        }
        dialogWindow.setAttributes(lp);
    }

    /**
     * 初始化分页文字内容的页
     */
    private void initTextPage() {
        if (!mInitPageFlag) {
            mInitPageFlag = true;

            mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            mTextPaint.density = mActivity.getResources().getDisplayMetrics().density;
            // The size is given in dp and converted to pixels, so on a density-3 screen 14 becomes
            // 42 px.
            mTextPaint.setTextSize(TEXT_PAINT_SIZE * mTextPaint.density);

            mTextViewWidth = mContentTextView.getMeasuredWidth();
            mTextViewHeight = mContentTextView.getMeasuredHeight();

            UniSdkUtils.i(TAG, String.format("mTextViewWidth = %d,mTextViewHeight = %d", mTextViewWidth, mTextViewHeight));
            updatePageText();
            // The list is created here, after measuring, so crateTextPage can append page 1 as
            // index 0.
            mPageList = new ArrayList<>();
            mContentTextView.setLayout(crateTextPage());
            // Page 1 has no previous page; prePage checks this clickable state instead of the page
            // number.
            mLeftPageBtn.setClickable(false);
            //第一页就没有下一页时，禁用下翻页按钮
            mHasNextPage = hasNextPage();
            if (!mHasNextPage) {
                mRightPageBtn.setImageResource(getResId("unisdk_protocol_right_white", "drawable"));
                mRightPageBtn.setClickable(false);
            }
        }
    }

    /**
     * 更新页码显示
     */
    private void updatePageText() {
        mPageTextView.setText(mCurPage + "");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (getResId("unisdk_protocol_left_btn", "id") == id) {
            //翻前1页
            prePage();
        } else if (getResId("unisdk_protocol_right_btn", "id") == id) {
            //翻后1页
            nextPage();
        } else if (getResId("unisdk_protocol_confirm_btn", "id") == id) {
            //仅确认按钮
            //关闭弹框
            mDialog.dismiss();
        } else if (getResId("unisdk_protocol_reject_btn", "id") == id) {
            //拒绝按钮
            mDialog.dismiss();
            //结束自身进程
            android.os.Process.killProcess(android.os.Process.myPid());
        } else if (getResId("unisdk_protocol_accept_btn", "id") == id) {
            //接受按钮
            mDialog.dismiss();
            //保存信息
            ProtocolProvider.saveConfirmByUid(mActivity, mUid);
        }
    }

    /**
     * 上1页逻辑
     */
    public void prePage() {
        if (mLeftPageBtn.isClickable()) {
            mCurPage--;
            updatePageText();

            StaticLayout textLayout = null;
            try {
                // Any lookup failure is swallowed, so the page number still drops while the
                // previous layout stays on screen.
                textLayout = mPageList.get(mCurPage - 1);
            } catch (Exception e) {
            }
            if (textLayout != null) {
                mContentTextView.setLayout(textLayout);
            }
            if (mCurPage == 1) {
                //第一页，
                mLeftPageBtn.setImageResource(getResId("unisdk_protocol_left_white", "drawable"));
                mLeftPageBtn.setClickable(false);
            }
            // Moving back from the known last page re-enables forward paging; with 5 pages, going
            // from 5 to 4 makes the right button clickable again.
            if (mTotalPage > 0 && mCurPage == mTotalPage - 1) {
                //下翻页由不可点击改为可点击
                mRightPageBtn.setImageResource(getResId("unisdk_protocol_right", "drawable"));
                mRightPageBtn.setClickable(true);
            }
        }
    }

    /**
     * 下翻页逻辑
     */
    public void nextPage() {
        if (mRightPageBtn.isClickable()) {
            mCurPage++;
            updatePageText();
            StaticLayout textLayout = null;
            try {
                // Revisited pages reuse their cached layout; an index error means this page was
                // never cut, so crateTextPage cuts it from mShowedLastCharPos and appends it,
                // landing at index mCurPage - 1 because pages are only built one after another.
                textLayout = mPageList.get(mCurPage - 1);
            } catch (IndexOutOfBoundsException e) {
                textLayout = crateTextPage();
            } catch (Exception e) {

            }
            if (textLayout != null) {
                mContentTextView.setLayout(textLayout);
            }
            // Once mTotalPage is known, the end is found by comparing page numbers; before that,
            // hasNextPage checks the uncut text and may set mTotalPage.
            if (mTotalPage > 0) {
                //翻到了最后1页
                if (mCurPage == mTotalPage) {
                    mRightPageBtn.setImageResource(getResId("unisdk_protocol_right_white", "drawable"));
                    mRightPageBtn.setClickable(false);
                }
            } else {
                //默认当前有下一页，如果没有下一页，那么需要把后置按钮的状态值修改
                mHasNextPage = hasNextPage();
                if (!mHasNextPage) {
                    mRightPageBtn.setImageResource(getResId("unisdk_protocol_right_white", "drawable"));
                    mRightPageBtn.setClickable(false);
                }
            }
            //非只有1页
            if (mCurPage == 2) {
                mLeftPageBtn.setImageResource(getResId("unisdk_protocol_left", "drawable"));
                mLeftPageBtn.setClickable(true);
            }
        }
    }

    private StaticLayout crateTextPage() {
        CharSequence unShowWholeText = mContentText.subSequence(mShowedLastCharPos, mContentTextLength);
        StaticLayout unShowWholeLayout = new StaticLayout(unShowWholeText, mTextPaint, mTextViewWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0f, true);
        //得到当前页面显示的最后缩进后的行序号
        int pageLine = unShowWholeLayout.getLineForVertical(mTextViewHeight);
        //该行整行放得下时(如剩下的文本的最后1行)也显示在本页
        if (unShowWholeLayout.getLineBottom(pageLine) <= mTextViewHeight) {
            pageLine++;
        }
        //得到当前页面显示的区间
        int offset = unShowWholeLayout.getLineEnd(pageLine - 1);
        CharSequence curPageText = mContentText.subSequence(mShowedLastCharPos, mShowedLastCharPos + offset);
        StaticLayout curLayout = new StaticLayout(curPageText, mTextPaint, mTextViewWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0f, true);
        //保存该页
        mPageList.add(curLayout);
        //更新已显示到的最后的字位置
        mShowedLastCharPos = mShowedLastCharPos + offset;
        return curLayout;
    }

    /**
     * 是否还有剩下的文本未显示
     */
    private boolean hasNextPage() {
        // Whitespace-only leftover text counts as finished, so no blank last page is offered; in
        // both finished cases the current page becomes the total.
        if (mShowedLastCharPos >= mContentTextLength) {
            UniSdkUtils.i(TAG, "mShowedLastCharPos =" + mShowedLastCharPos);
            //说明已经到底了
            mTotalPage = mCurPage;
            return false;
        } else {
            CharSequence unShowWholeText = mContentText.subSequence(mShowedLastCharPos, mContentTextLength);
            if (TextUtils.isEmpty(unShowWholeText.toString().trim())) {
                UniSdkUtils.i(TAG, "unShowWholeText is empty");
                //说明已经到底了
                mTotalPage = mCurPage;
                return false;
            }
        }
        return true;
    }

    /**
     * Resources are looked up by name in the host app's package, so every layout, id, style and
     * drawable named here must exist there; Resources.getIdentifier returns 0 for a missing name.
     */
    private int getResId(String key, String type) {
        Resources resources = mActivity.getResources();
        return resources.getIdentifier(key, type, mActivity.getPackageName());
    }
}
