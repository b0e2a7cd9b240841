// Stand-in for the host platform: second service lookup entry, same mechanism as ServiceFactory.
package kd.bos.service;

public class ServiceSvcFactory {
    public static <T> T getService(Class<T> cls) {
        return ServiceFactory.getService(cls);
    }
}
