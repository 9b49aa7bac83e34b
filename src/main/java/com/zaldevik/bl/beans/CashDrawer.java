/*
 * Describes a cash drawer stored as a database object: its name, an interface type and a nested
 * printer configuration. That configuration holds a printer id, the source of its code sequence,
 * an open command and a preset name. The copy constructor duplicates every field, including a new
 * PrinterInterfaceConfig with its own copy of the open command array, so edits to the copy do not
 * reach the original.
 */
package com.zaldevik.bl.beans;

import com.zaldevik.bl.CashDrawerCodesDatabase;
import com.zaldevik.bl.beans.abstractions.DatabaseObject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CashDrawer extends DatabaseObject {
    /**
     * A single shared mutable instance built with the no-arg constructor, so every user sees any
     * change made to it.
     */
    public static final CashDrawer NONE = new CashDrawer();
    public static final String ID_PREFIX = "cash_drawer";

    public enum InterfaceType {
        PRINTER,
        STANDALONE
    }

    private String name;
    private InterfaceType interfaceType;
    private PrinterInterfaceConfig printerInterfaceConfig;

    public CashDrawer() {
        super(ID_PREFIX);
        // A new drawer always has a printer config with the default open command; its name and
        // interfaceType stay null.
        printerInterfaceConfig = new PrinterInterfaceConfig();
    }

    public CashDrawer(CashDrawer other) {
        super(ID_PREFIX);
        // The prefix passed to DatabaseObject is followed by the source's id, which replaces
        // whatever the super constructor set.
        setId(other.getId());
        setRevision(other.getRevision());
        setName(other.getName());
        setInterfaceType(other.getInterfaceType());
        // The source must have a config whose openCommand is not null, because the config copy
        // reads the array's length.
        setPrinterInterfaceConfig(new PrinterInterfaceConfig(other.getPrinterInterfaceConfig()));
    }

    public InterfaceType getInterfaceType() {
        return interfaceType;
    }

    public void setInterfaceType(InterfaceType interfaceType) {
        this.interfaceType = interfaceType;
    }

    public PrinterInterfaceConfig getPrinterInterfaceConfig() {
        return printerInterfaceConfig;
    }

    public void setPrinterInterfaceConfig(PrinterInterfaceConfig printerInterfaceConfig) {
        this.printerInterfaceConfig = printerInterfaceConfig;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Returns null when no name is set.
        return getName();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PrinterInterfaceConfig {
        public static enum CodeSequenceSource {
            DEFAULT,
            CUSTOM,
            FROM_PRESET
        }

        private String printerId;
        private CodeSequenceSource codeSequenceSource = CodeSequenceSource.DEFAULT;
        private Integer[] openCommand = null;
        private String presetName;

        public PrinterInterfaceConfig() {
            this.printerId = null;
            this.codeSequenceSource = CodeSequenceSource.DEFAULT;
            // The default open command comes from the CashDrawerCodesDatabase singleton, so
            // creating any config, NONE's included, consults it.
            this.openCommand = CashDrawerCodesDatabase.getInstance().getDefaultOpenCommand();
            this.presetName = null;
        }

        public PrinterInterfaceConfig(PrinterInterfaceConfig other) {
            this.printerId = other.printerId;
            this.codeSequenceSource = other.codeSequenceSource;
            // Copies the array so the two configs can change their commands independently; the
            // Integer elements are immutable, so a shallow copy is enough.
            this.openCommand = Arrays.copyOf(other.openCommand, other.openCommand.length);
            this.presetName = other.presetName;
        }

        public String getPrinterId() {
            return printerId;
        }

        public void setPrinterId(String printerId) {
            this.printerId = printerId;
        }

        public CodeSequenceSource getCodeSequenceSource() {
            return codeSequenceSource;
        }

        public void setCodeSequenceSource(CodeSequenceSource codeSequenceSource) {
            this.codeSequenceSource = codeSequenceSource;
        }

        public String getPresetName() {
            return presetName;
        }

        public void setPresetName(String presetName) {
            this.presetName = presetName;
        }

        public Integer[] getOpenCommand() {
            // Returns the live array, so writes into it change this config; setOpenCommand
            // likewise keeps the array it is given.
            return openCommand;
        }

        public void setOpenCommand(Integer[] openCommand) {
            this.openCommand = openCommand;
        }
    }
}
