/*
 * Holds the path of a cached file, as ResourceCache.find returns it.
 */
package cn.domob.video.cache;

/*
 * 缓存里的一个完整资源文件
 */
public class LocalResource {
	private final String path;

	public LocalResource(String path) {
		this.path = path;
	}

	public final String getPath() {
		return path;
	}
}
