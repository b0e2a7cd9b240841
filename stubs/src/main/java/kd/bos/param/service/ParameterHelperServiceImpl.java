// Stand-in for the host platform: parameter helper service; the root org comes from setting kd.org.root.
package kd.bos.param.service;

public class ParameterHelperServiceImpl implements IParameterHelperService {
    @Override
    public long getParamRootOrgId() {
        return Long.parseLong(System.getProperty("kd.org.root", "100000").trim());
    }
}
