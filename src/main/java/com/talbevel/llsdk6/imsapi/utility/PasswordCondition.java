package com.talbevel.llsdk6.imsapi.utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.talbevel.llsdk6.imsapi.type.PasswordMessageType;

/**
 * The password policy condition that a password failed: its message type and the integer
 * arguments of the message (for example the minimum number of digits).
 */
public class PasswordCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private PasswordMessageType _message;
    private final List<Integer> _arguments = new ArrayList<Integer>();

    public PasswordMessageType getMessage() {
        return _message;
    }

    public void setMessage(PasswordMessageType message) {
        _message = message;
    }

    public int getArgumentCount() {
        return _arguments.size();
    }

    /** The argument at the index; 0 for an index that was never set. */
    public int getArgument(int index) {
        Integer arg = index < _arguments.size() ? _arguments.get(index) : null;
        return arg == null ? 0 : arg.intValue();
    }

    /** Sets the argument at the index, growing the argument list as needed. */
    public void setArgument(int index, int value) {
        while (_arguments.size() <= index) {
            _arguments.add(null);
        }
        _arguments.set(index, Integer.valueOf(value));
    }

    public String toString() {
        return "PasswordCondition[" + _message + ", " + _arguments + "]";
    }
}
