package com.obritra;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.util.ArrayList;

public class FMHelpers {
	// paths of the main and patch expansion files that are present in the obb folder
	public static String[] getAPKExpansionFiles(Context ctx, int mainVersion, int patchVersion) {
		ArrayList<String> files = new ArrayList<String>();
		String[] names = { Helpers.getExpansionAPKFileName(ctx, true, mainVersion),
				Helpers.getExpansionAPKFileName(ctx, false, patchVersion) };
		for (String name : names) {
			String path = Helpers.generateSaveFileName(ctx, name);
			if (new File(path).isFile()) {
				files.add(path);
			}
		}
		return files.toArray(new String[files.size()]);
	}
}
