/*
 * Stand-in for the push-messaging library's instance-id source: where one is present, it serves the push token.
 */
package instanceid;

import com.google.android.gms.tasks.Task;

public interface InstanceIdSource {
    Task<String> getTokenTask();
}
