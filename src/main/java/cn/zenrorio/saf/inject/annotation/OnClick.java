package cn.zenrorio.saf.inject.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 把无参方法绑定为这些id的点击事件 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnClick {
	/**
	 * Resource ids to bind; ids not found in the current layout are skipped.
	 */
	int[] id();
}
