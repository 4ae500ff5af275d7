package com.obritra;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import com.obritra.game.AppVars;

// downloads the expansion files, after the licence check with this app's key and salt
public class FMDownloaderService extends DownloaderService {
	@Override
	public String getPublicKey() {
		return AppVars.BASE64_PUBLIC_KEY;
	}

	@Override
	public byte[] getSALT() {
		return AppVars.SALT;
	}
}
