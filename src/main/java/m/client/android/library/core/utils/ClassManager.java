package m.client.android.library.core.utils;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;

/**
 * 이름으로 화면 클래스와 브리지(add-on, plugin) 클래스를 찾고 메소드를 부른다.
 */
public class ClassManager {

	private static ClassManager instance = null;

	/** 클래스별로 같은 생성자 인자로 만든 객체를 다시 쓴다 */
	private final HashMap<String, Object[]> objects = new HashMap<String, Object[]>();

	public static synchronized ClassManager getInstance() {
		if (instance == null) {
			instance = new ClassManager();
		}
		return instance;
	}

	/**
	 * 매니페스트에 선언된 Activity 중 이름(단순 이름 또는 전체 이름)이 같은 클래스. 없으면 null.
	 */
	public static Class<?> findClass(Context context, String name) {
		try {
			ActivityInfo[] activities = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
			for (int i = 0; activities != null && i < activities.length; i++) {
				String className = activities[i].name;
				if (className.equals(name) || className.endsWith("." + name)) {
					return Class.forName(className);
				}
			}
		} catch (Exception e) {
			Logger.e(e);
		}
		return null;
	}

	public static Class<?> loadClass(Context context, String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			return findClass(context, name);
		}
	}

	/**
	 * className 의 객체(생성자 인자가 같으면 전에 만든 객체)에서 method 를 부른다. 메소드가 없으면
	 * NoSuchMethodException.
	 */
	public Object invokeMethod(String className, String methodName, Class<?>[] types, Object[] args,
			Class<?>[] constructorTypes, Object[] constructorArgs) throws Exception {
		Class<?> cls = Class.forName(className);
		Method method = cls.getMethod(methodName, types);
		Object target;
		synchronized (objects) {
			Object[] cached = objects.get(className);
			if (cached != null && Arrays.equals((Object[]) cached[0], constructorArgs)) {
				target = cached[1];
			} else {
				Constructor<?> constructor = cls.getConstructor(constructorTypes);
				target = constructor.newInstance(constructorArgs);
				objects.put(className, new Object[] { constructorArgs, target });
			}
		}
		return method.invoke(target, args);
	}
}
