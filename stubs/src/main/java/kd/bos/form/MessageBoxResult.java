// Stand-in for the host platform (kd.bos): the answer to a message box.
package kd.bos.form;

public enum MessageBoxResult {
    OK, Cancel, Yes, No
}
