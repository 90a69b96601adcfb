package cn.domob.video.cache;

import android.content.Context;

import java.io.File;

/*
 * 资源缓存：资源组 group 的资源 rid 存在 <cacheDir>/domob/<group>/<rid>，
 * 下载完成后才出现在这里（写入方先写临时文件再改名）。
 */
public class ResourceCache {

	private static File groupDir(Context context, String group) {
		return new File(new File(context.getCacheDir(), "domob"), group);
	}

	/** 找已缓存的资源；没有时返回 null */
	public static LocalResource find(Context context, String group, String rid) {
		if (group == null || rid == null) {
			return null;
		}
		File file = new File(groupDir(context, group), rid);
		return file.isFile() ? new LocalResource(file.getPath()) : null;
	}

	/** 删掉整个资源组 */
	public static void delete(Context context, String group) {
		if (group == null) {
			return;
		}
		File dir = groupDir(context, group);
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		dir.delete();
	}
}
