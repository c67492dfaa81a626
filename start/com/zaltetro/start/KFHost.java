package com.zaltetro.start;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.zaltetro.lib.interfaces.KFAPIs;

import org.jivesoftware.smack.SmackConfiguration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kfstub.KFStubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part for the app under Robolectric, not the app's code: the server stand-in on a free
 * loopback port with KFAPIs pointed at it, and the delivery of the service starts that Robolectric
 * records and leaves to the host. Used by KFStart and the tests.
 */
public class KFHost {

	/**
	 * Port 0 takes a free port, and the real one is read back for KFAPIs.
	 */
	public final KFStubServer server = new KFStubServer(0);

	// 每个服务一个实例，如Android所做
	private final Map<String, Service> m_services = new HashMap<String, Service>();

	private int m_startId;

	public KFHost() throws IOException {
		// 本机上的服务器立即应答；Smack取离线消息时在最后一条之后还要等一个应答超时
		SmackConfiguration.setPacketReplyTimeout(1000);
		server.start();
		// Set before any connection is made, so the app connects to this server.
		KFAPIs.Host = "127.0.0.1";
		KFAPIs.Port = server.getPort();
	}

	// 把app请求的每次startService交给服务
	@SuppressWarnings("unchecked")
	public void deliver() throws ClassNotFoundException {
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		while ((intent = application.getNextStartedService()) != null) {
			String className = intent.getComponent().getClassName();
			Service service = m_services.get(className);
			if (service == null) {
				// The first start of a class creates and sets up the service. Later starts reuse
				// it.
				service = Robolectric.setupService((Class<? extends Service>) Class.forName(className));
				m_services.put(className, service);
			}
			// Start ids keep rising for the host's whole life, as they do on a device.
			service.onStartCommand(intent, 0, ++m_startId);
		}
	}

	// 运行主线程和服务，直到条件成立（最多10秒）
	public boolean await(BooleanSupplier condition) throws Exception {
		// Up to 500 rounds of at least 20 ms each. The condition is checked once more after the
		// last round.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			deliver();
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}

	public Service service(Class<? extends Service> serviceClass) {
		return m_services.get(serviceClass.getName());
	}

	public void close() throws InterruptedException {
		for (Service service : m_services.values()) {
			service.onDestroy();
		}
		// 服务在自己的线程上断开连接，之后再关服务器
		Thread.sleep(300);
		server.close();
	}
}
