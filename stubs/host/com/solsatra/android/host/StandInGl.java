/*
 * Unlike a real GL context, every call that returns a value other than texture ids gets false, 0,
 * 0f or null, and output arrays such as glGetIntegerv's are left untouched.
 */
package com.solsatra.android.host;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for the GL renderer: a GL10/GL11 that counts each call, hands out texture ids, keeps the
 * size given to each texture and the bound texture, and draws no pixels.
 */
public final class StandInGl {
	public final Map<String, Integer> calls = new ConcurrentHashMap<>();
	public final Map<Integer, int[]> textures = new ConcurrentHashMap<>();	// id -> width, height
	public volatile int bound;
	private int nextId = 1;
	
	public final GL10 proxy = (GL10) Proxy.newProxyInstance(StandInGl.class.getClassLoader(), new Class<?>[]{GL10.class, GL11.class},
			(self, method, args) -> {
				this.calls.merge(method.getName(), 1, Integer::sum);
				switch (method.getName()) {
					case "glGenTextures":
						synchronized (this) {
							int[] ids = (int[]) args[1];
							for (int i = 0; i < (Integer) args[0]; i++) {
								ids[(Integer) args[2] + i] = this.nextId;
								this.textures.put(this.nextId++, new int[2]);
							}
						}
						break;
					case "glDeleteTextures":
						for (int i = 0; i < (Integer) args[0]; i++) {
							this.textures.remove(((int[]) args[1])[(Integer) args[2] + i]);
						}
						break;
					case "glBindTexture":
						this.bound = (Integer) args[1];
						break;
					case "glTexImage2D":
						this.textures.put(this.bound, new int[]{(Integer) args[3], (Integer) args[4]});
						break;
					case "hashCode":
						return System.identityHashCode(self);
					case "equals":
						return self == args[0];
					case "toString":
						return "StandInGl" + new TreeMap<>(this.calls);
				}
				Class<?> type = method.getReturnType();
				if (type == boolean.class) {
					return Boolean.FALSE;
				}
				if (type == int.class) {
					return 0;
				}
				return (type == float.class) ? (Object) 0f : null;
			});
}
