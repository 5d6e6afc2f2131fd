package cn.zenrorio.saf.inject;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import cn.zenrorio.saf.inject.annotation.InjectView;
import cn.zenrorio.saf.inject.annotation.OnClick;

/**
 * 在setContentView之后调用：注入@InjectView字段，绑定@OnClick方法
 */
public class Injector {

	/**
	 * Call after setContentView. Only fields and methods declared on the runtime class are
	 * scanned, not its superclasses. A field whose name has no matching id, or whose view is
	 * absent, keeps its old value.
	 */
	public static void injectInto(final Activity activity) {
		try {
			for (Field field : activity.getClass().getDeclaredFields()) {
				if (!field.isAnnotationPresent(InjectView.class)) continue;
				int id = activity.getResources().getIdentifier(field.getName(), "id", activity.getPackageName());
				// getIdentifier returns 0 when no id has the field's name, so the lookup is
				// skipped.
				View view = id == 0 ? null : activity.findViewById(id);
				if (view != null) {
					field.setAccessible(true);
					field.set(activity, view);
				}
			}
			for (final Method method : activity.getClass().getDeclaredMethods()) {
				OnClick onClick = method.getAnnotation(OnClick.class);
				if (onClick == null) continue;
				// Lets private handlers be invoked from the listener.
				method.setAccessible(true);
				for (int id : onClick.id()) {
					View view = activity.findViewById(id);
					if (view == null) continue;
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// Invoked with no arguments, so an annotated method that takes
								// parameters fails at click time.
								method.invoke(activity);
							} catch (Exception e) {
								// Unwraps InvocationTargetException so the handler's own exception
								// becomes the cause.
								throw new RuntimeException(e instanceof InvocationTargetException ? e.getCause() : e);
							}
						}
					});
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
