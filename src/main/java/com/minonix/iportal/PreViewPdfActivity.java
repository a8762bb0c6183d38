/*
 * Downloads the PDF named by the pdfUrl intent extra and shows it page by page, with a loading
 * animation until the download ends. Creating the RemotePDFViewPager in onCreate starts the
 * download, and this activity receives its callbacks. Success builds the adapter and attaches the
 * pager to the root layout; failure only hides the loading view and shows a toast.
 */
package com.minonix.iportal;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.view.GifMovieView;

import es.voghdev.pdfviewpager.library.RemotePDFViewPager;
import es.voghdev.pdfviewpager.library.adapter.PDFPagerAdapter;
import es.voghdev.pdfviewpager.library.remote.DownloadFile;
import es.voghdev.pdfviewpager.library.util.FileUtil;

public class PreViewPdfActivity extends SudyActivity implements DownloadFile.Listener{
    private RemotePDFViewPager pdfViewPager;

    private String url = null;
    private LinearLayout emptyLayout;
    private GifMovieView emptyView;
    private LinearLayout rootLayout;
    private PDFPagerAdapter pdfadapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isNeedToolbar=false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);
        SeuUtil.hideActionBar(this);

        url = getIntent().getStringExtra("pdfUrl");
        emptyLayout = (LinearLayout)findViewById(R.id.empty_layout);
        emptyView = (GifMovieView)findViewById(R.id.empty_view);
        emptyView.setMovieResource(R.drawable.iportal_loading);
        rootLayout = (LinearLayout)findViewById(R.id.root);
        // The pager is not added to the layout here; it only appears once onSuccess attaches it.
        pdfViewPager = new RemotePDFViewPager(this, url, this);

    }

    @Override
    public void onSuccess(String url, String destinationPath) {
        Log.e("zjj","onSuccess: 成功");
        emptyLayout.setVisibility(View.GONE);
        // The adapter is given the file name taken from the URL, not destinationPath.
        pdfadapter = new PDFPagerAdapter(PreViewPdfActivity.this, FileUtil.extractFileNameFromURL(url));
        pdfViewPager.setAdapter(pdfadapter);
        rootLayout.addView(pdfViewPager, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onFailure(Exception e) {
        Log.e("zjj","onFailure: 失败");
        emptyLayout.setVisibility(View.GONE);
        Toast.makeText(PreViewPdfActivity.this, "PDF加载失败", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProgressUpdate(int progress, int total) {
        Log.e("zjj","onProgressUpdate: 当前进度-->" + progress +"<--总大小-->" + total);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // pdfadapter stays null unless onSuccess ran, hence the check before closing it.
        if(pdfadapter!=null)
            pdfadapter.close();
    }
}
