/*
 * Measures the image and voice folders of the app workspace, shows their sizes with a two-part
 * level chart, and deletes both folders when asked. calculateSizeTask runs once from onCreate: it
 * measures off the main thread, then builds the chart only when the total is not zero. The clean
 * button acts only while that chart is visible. cleanTask deletes both folders, resets the labels
 * to zero and hides the chart, and onDestroy cancels it. Free SD card space is shown at start and
 * again after cleaning.
 */
package com.ralsarex.mobile.classwork.ui.set;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.support.utils.CleanUtil;
import com.ralsarex.mobile.classwork.support.utils.FileUtil;
import com.ralsarex.mobile.classwork.support.widget.level.AbLevelChartFactory;
import com.ralsarex.mobile.classwork.support.widget.level.AbLevelSeriesDataset;
import com.ralsarex.mobile.classwork.support.widget.level.AbLevelSeriesRenderer;
import com.ralsarex.mobile.classwork.support.widget.level.AbLevelView;
import com.ralsarex.mobile.classwork.ui.base.BaseFragmentActivity;

/**
 * 缓存
 * 
 */
public class CacheSetActivity extends BaseFragmentActivity {
    private TextView tv_cachesize;
    private TextView tv_cache_pic;
    private TextView tv_cache_audio;
    private RelativeLayout cache_chart;
    private LinearLayout chartlayout;

    private long audiodirsize;
    private long picdirsize;
    private long totalsize;
    /**
     * Colours for the chart parts, in the same order as part: images first, then voice.
     */
    int[] color = new int[] { Color.rgb(219, 124, 0), Color.rgb(95, 158, 14)};
    float[] part;
    /**
     * Full width and wrapped height, used when the chart view is added.
     */
    public LinearLayout.LayoutParams layoutParamsFW = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cache_set);
        layoutParamsFW = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // title
        TextView title = (TextView) findViewById(R.id.title_name);
        title.setText(R.string.set_cache);
        title.setVisibility(View.VISIBLE);
        // left
        ImageButton title_btn_left = (ImageButton) findViewById(R.id.title_btn_left);
        title_btn_left.setImageResource(R.drawable.btn_back);
        title_btn_left.setVisibility(View.VISIBLE);
        title_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_cachesize = (TextView) findViewById(R.id.tv_cachesize);
        tv_cache_pic = (TextView) findViewById(R.id.tv_cache_pic);
        tv_cache_audio = (TextView) findViewById(R.id.tv_cache_audio);
        cache_chart = (RelativeLayout) findViewById(R.id.cache_chart);
        chartlayout = (LinearLayout) findViewById(R.id.chartlayout);

        findViewById(R.id.btn_clean).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chart is shown only when the measured total is not zero, so this check
                // prevents cleaning an empty cache. A new task object is made only when CleanUtil
                // reports the last one finished, because an AsyncTask instance can run only once.
                if (cache_chart.getVisibility() == View.VISIBLE) {
                    if (CleanUtil.isAsynctaskFinished(mcleanTask)) {
                        mcleanTask = new cleanTask();
                        mcleanTask.execute();
                    }

                }
            }
        });
        setsdsize(); // SDcard 剩余空间大小
        new calculateSizeTask().execute();
    }

    private void setsdsize() {
        String sdsize = FileUtil.showFileAvailable();
        // When FileUtil returns an empty string, the whole SD row is hidden.
        if (TextUtils.isEmpty(sdsize)) {
            findViewById(R.id.sd_layout).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.sd_size)).setText(sdsize);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any clean task still running when the screen is destroyed.
        CleanUtil.cancelTask(mcleanTask);
    }

    private class calculateSizeTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // An exception leaves the remaining fields at their earlier values, which start at 0,
            // so a failed measurement counts as empty.
            try {
                picdirsize = FileUtil.getFileDirSize(mApp.getWorkspaceImages().getAbsolutePath());
                audiodirsize = FileUtil.getFileDirSize(mApp.getWorkspaceVoide().getAbsolutePath());
            } catch (Exception e) {

            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs on the UI thread. The sizes come through the shared fields; the Boolean result
            // is always true.
            totalsize = picdirsize + audiodirsize;
            if (totalsize != 0) {

                AbLevelSeriesRenderer renderer = new AbLevelSeriesRenderer();
                // Each part is a percentage of the total. For example, 96 MB of images and 4 MB of
                // voice give 96 and 4, which the next step changes to 91 and 9.
                float part1 = ((float) picdirsize / (float) totalsize) * 100f;
                float part2 = ((float) audiodirsize / (float) totalsize) * 100f;

                // When voice exists but images take more than 95%, 5 points move to the voice part
                // so it stays visible. The two parts still add up to 100.
                if (part2 > 0 && part1 > 95) {
                    part1 -= 5;
                    part2 += 5;
                }

                part = new float[] { part1, part2 };
                renderer.setColor(color);
                renderer.setPart(part);
                // The dimension is converted to pixels and cut to an int.
                renderer.setLevelHeight((int) getResources().getDimension(R.dimen.cache_level_height));
                AbLevelSeriesDataset mDataset = new AbLevelSeriesDataset();
                AbLevelView mAbLevelView = AbLevelChartFactory.getLevelChartView(CacheSetActivity.this, mDataset, renderer);
                // A new chart view is added every time this runs with a non-zero total.
                chartlayout.addView(mAbLevelView, layoutParamsFW);
                cache_chart.setVisibility(View.VISIBLE);

            }
            // The labels are set even when the total is 0, so they show zero sizes with no chart.
            tv_cachesize.setText(FileUtil.showFileSize(totalsize));
            tv_cache_pic.setText(FileUtil.showFileSize(picdirsize));
            tv_cache_audio.setText(FileUtil.showFileSize(audiodirsize));
        }
    }

    /**
     * Null until the first clean. It is kept so the click handler and onDestroy can check or
     * cancel it.
     */
    private cleanTask mcleanTask;

    private class cleanTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // All three labels show the cleaning text while deletion runs.
            tv_cachesize.setText(R.string.cache_cleaning);
            tv_cache_pic.setText(R.string.cache_cleaning);
            tv_cache_audio.setText(R.string.cache_cleaning);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // Both deletes share one try block, so an exception while deleting images skips
                // the voice folder.
                FileUtil.deleteFileDir(mApp.getWorkspaceImages().getAbsolutePath());
                FileUtil.deleteFileDir(mApp.getWorkspaceVoide().getAbsolutePath());
            } catch (Exception e) {

            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The labels are reset to zero without measuring again. Making the chart INVISIBLE
            // also turns off the clean button through its visibility check.
            cache_chart.setVisibility(View.INVISIBLE);
            tv_cachesize.setText(FileUtil.showFileSize(0));
            tv_cache_pic.setText(FileUtil.showFileSize(0));
            tv_cache_audio.setText(FileUtil.showFileSize(0));

            // Free space is read again because deleting freed storage.
            setsdsize();
        }

    }

}
