// Stand-in for the host platform: parameter helper service.
package kd.bos.param.service;

public interface IParameterHelperService {
    long getParamRootOrgId();
}
