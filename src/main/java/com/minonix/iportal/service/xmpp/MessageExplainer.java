/*
 * Routes one received message by type. A message with xmppType 2 is a command: it is parsed and
 * executed on the main thread. Any other message is wrapped in a ReceiveChatMsgEvent, prepared by
 * MessageSaveUtil and posted to the event bus on the calling thread. A single shared instance is
 * exposed through getInstance.
 */
package com.minonix.iportal.service.xmpp;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.broadcast.CommandExecutor;
import com.minonix.iportal.broadcast.CommandFactory;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.ReceiveChatMsgEvent;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.MessageSaveUtil;

/**
 * <p>
 * 类功能描述： 消息的解释器，解释后通过EventBus 把消息分发出去
 * <p>
 */
public class MessageExplainer {

	public static MessageExplainer getInstance() {
		return instance;

	}

	private static MessageExplainer instance = new MessageExplainer();

	private static final String TAG = "MessageExplainer";

	public void explainMessage(final Message message,
			final Context context) {
		// xmppType 为 2 时是命令消息
		if (message.getXmppType() == 2) {
			// Command parsing and execution are queued to the main thread, so explainMessage
			// returns before the command runs.
			AsyncUtil.runOnMainThread(new Runnable() {

				@Override
				public void run() {
					Command command = MessageParser.getInstance().parseCommand(
							message.getContent());
					// Unparseable content is dropped without a log; a parsed command with no
					// executor is only logged.
					if (command == null) {
						return;
					}

					CommandExecutor commandExecutor = CommandFactory
							.getInstance().getCommandExecutor(command);

					if (commandExecutor == null) {
						Log.i(TAG, "unknown command " + message.getContent());
						return;
					}
					commandExecutor.execute(command);
				}

			});

		} else {
			ReceiveChatMsgEvent event = new ReceiveChatMsgEvent(message);
			// The event is prepared before posting, so subscribers receive it already prepared.
			MessageSaveUtil.prepareEvent(event, context);
			BusProvider.getInstance().post(event);

		}

	}

}
