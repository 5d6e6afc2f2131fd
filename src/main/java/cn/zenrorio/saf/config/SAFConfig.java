/*
 * Shared mutable settings; CACHE_DIR copies DIR at class load, ignoring later DIR changes.
 */
package cn.zenrorio.saf.config;

public class SAFConfig {
	/** 默认图片ID */
	public static int default_img_id = 0;
	
	/** 日志等级 */
	public static int TAG_LEVEL = 0;
	
	/** 数据存储目录 */
	public static String DIR = "/saf";
	/** 缓存目录 */
	public static String CACHE_DIR = DIR + "/images";

}
