package info.obvobex.startrackwebservices.services

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

/**
 * The connection screens bind the update services with. Being bound is what keeps a service
 * polling (BIND_AUTO_CREATE), so the callbacks have nothing more to do.
 */
class MyServiceConnection : ServiceConnection {
    /**
     * The binder is not kept, so nothing here holds on to the service.
     */
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}

    override fun onServiceDisconnected(name: ComponentName?) {}
}
