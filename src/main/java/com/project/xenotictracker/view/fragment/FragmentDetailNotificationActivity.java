package com.project.xenotictracker.view.fragment;

import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.Gson;
import com.project.xenotictracker.R;
import com.project.xenotictracker.model.NotificationModel;
import com.project.xenotictracker.view.activity.BaseActivity;
import com.project.xenotictracker.widget.ToastUtils;

import api.ApiClient;
import api.ErrorMessages;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import util.AppSettings;

/**
 * A news item (an Activity, as the main screen starts it): loads "newsId" with getNewsDetail and
 * shows its title and text.
 */
public class FragmentDetailNotificationActivity extends BaseActivity {

    private TextView titleView;
    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);
        titleView = findViewById(R.id.tv_news_title);
        textView = findViewById(R.id.tv_news_text);

        if (getIntent().getBooleanExtra("isFromNotification", false)) {
            // The launch flag has done its work; cleared so the next start of the main screen does
            // not open this news item again.
            AppSettings.setOpenNews(this, false);
        }
        Integer newsId = Integer.valueOf(String.valueOf(getIntent().getExtras().get("newsId")));
        ApiClient.getInstance().getNewsDetail(newsId).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.code() == 200) {
                    NotificationModel news = new Gson().fromJson(response.body(), NotificationModel.class);
                    titleView.setText(news.getTitle());
                    textView.setText(news.getText());
                } else {
                    ToastUtils.show(FragmentDetailNotificationActivity.this, ErrorMessages.getMessage("", FragmentDetailNotificationActivity.this));
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                ToastUtils.show(FragmentDetailNotificationActivity.this, getString(R.string.check_internet));
            }
        });
    }
}
