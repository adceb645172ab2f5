package com.peltavel.channel;

import com.peltavel.downloader.DownloadUIHandler;

/**
 * What Channel asks of the game. The game's implementation is also the handler of its shop
 * requests.
 */
public abstract class ChannelInterface extends DownloadUIHandler {
	public abstract void loginOk();
	/** True when the current screen allows switching the account. */
	public abstract boolean loginChangeStart();
	public abstract void loginChangeEnd();
	public abstract void payCheck();
	public abstract void payEnd();
	public abstract void payError();
	public abstract void payOk();
	public abstract void payStart(String key);
}
