// Stand-in for the host platform: answer to a message box.
package kd.bos.form;

public enum MessageBoxResult { Yes, No }
