// Stand-in for the Baidu SDK's native radar module (no native code): it can be created, but it
// sends nothing, so every request reports false and there is no result.
package com.baidu.platform.comjni.map.radar;

import android.os.Bundle;

public class NativeRadar {
	public long create() {
		return 1L;
	}

	public boolean clear(Bundle para) {
		return false;
	}

	public boolean search(Bundle para) {
		return false;
	}

	public boolean upload(Bundle para) {
		return false;
	}

	public String getResult(int type) {
		return null;
	}

	public void release() {
	}
}
