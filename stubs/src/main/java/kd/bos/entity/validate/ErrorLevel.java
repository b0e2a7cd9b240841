// Stand-in for the host platform: level of an operation error.
package kd.bos.entity.validate;

public enum ErrorLevel { Error }
