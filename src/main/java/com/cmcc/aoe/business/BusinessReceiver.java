/*
 * Turns a broadcast's key, appId and value extras into a log task with a fresh id and timeout. It
 * wraps the task with its built message and adds it to the shared send queue. When that queue is
 * full the broadcast is dropped.
 */
package com.cmcc.aoe.business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.synolor.gegw.aoi.protocol.factory.BaseFactory;

import unnamed.AoeTask;
import unnamed.AppServices;
import unnamed.MessageBuilder;
import unnamed.PendingMessage;
import unnamed.PushHelper;

/**
 * 数据采集广播 → LOG 消息（内容 "key|appId|value"）进发送队列
 */
public class BusinessReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (AppServices.sendQueue.isFull()) {
			return;
		}
		// A missing extra appears as the text null, e.g. k|null|v.
		String content = intent.getStringExtra("key") + "|" + intent.getStringExtra("appId") + "|" + intent.getStringExtra("value");
		AoeTask task = new AoeTask();
		task.setType("log");
		task.setAppId(intent.getStringExtra("appId"));
		task.setContent(content.getBytes());
		task.setTimeout(PushHelper.nextTimeout());
		task.setId(String.valueOf(BaseFactory.nextId()));
		PendingMessage pending = new PendingMessage();
		// The pending entry's key and deadline copy the task's id and timeout.
		pending.key = task.getId();
		pending.deadline = task.getTimeout();
		pending.payload = task;
		pending.message = MessageBuilder.createMessage(task, context);
		AppServices.sendQueue.add(pending);
	}
}
