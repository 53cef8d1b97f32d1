/*
 * Reports ad impressions and clicks by requesting the ad's beacon or click URL on one background
 * thread, so callers return at once and reports go out one by one in call order.
 */
package com.alvelin.adapters;

import android.util.Log;

import com.alvelin.obj.Ftad;
import com.alvelin.util.AlveLinUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fractal 广告的适配器，向广告服务器报告展示与点击
 * 
 */
public class FractalAdapter {
	/**
	 * 发送报告的线程池
	 */
	private ExecutorService executorService = Executors.newSingleThreadExecutor();
	private Ftad ftad;

	public FractalAdapter(Ftad ftad) {
		this.ftad = ftad;
	}

	/**
	 * 发送展示报告
	 */
	public void sendImp() {
		send(ftad.getBeacon());
	}

	/**
	 * 发送点击报告
	 */
	public void sendClick() {
		send(ftad.getAdclickurl1());
	}

	/**
	 * Reading the response code makes the request actually go out; failures are only logged, so
	 * callers never see them.
	 */
	private void send(final String reportUrl) {
		executorService.submit(new Runnable() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(reportUrl).openConnection();
					conn.getResponseCode();
					conn.disconnect();
				} catch (Exception e) {
					Log.e(AlveLinUtil.ALVELIN, "FractalAdapter send report err", e);
				}
			}
		});
	}
}
