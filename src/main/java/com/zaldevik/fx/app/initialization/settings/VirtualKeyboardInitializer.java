/*
 * Builds a VirtualKeyboardOpener from three suppliers: one for the keyboard, one for the visual
 * theme, and one for the rule that decides which nodes qualify. The keyboard and theme suppliers
 * read the settings each time they are called, so a later change to the keyboard toggle or the
 * theme takes effect without rebuilding the opener.
 */
package com.zaldevik.fx.app.initialization.settings;

import com.zaldevik.bl.SettingsFacade;
import com.zaldevik.bl.util.suppliers.ReferenceSupplier;
import com.zaldevik.bl.util.suppliers.StubSupplier;
import com.zaldevik.fx.app.api.calendar.DatePicker;
import com.zaldevik.fx.app.controls.CustomizedNumberField;
import com.zaldevik.fx.app.controls.keyboard.VirtualKeyboard;
import com.zaldevik.fx.app.controls.keyboard.VirtualKeyboardOpener;
import com.zaldevik.fx.app.initialization.Initializer;
import com.zaldevik.fx.app.resources.Theme;
import com.zaldevik.fx.app.resources.css.WhiteTheme;
import com.zaldevik.fx.app.resources.css_dark.DarkTheme;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;

import javafx.scene.Node;
import javafx.scene.control.TextInputControl;

import javax.annotation.Nullable;

public class VirtualKeyboardInitializer implements Initializer<VirtualKeyboardOpener> {

    private final Supplier<SettingsFacade> settingsSupplier;
    private final Supplier<VirtualKeyboard> keyboardSupplier;

    public VirtualKeyboardInitializer(Supplier<SettingsFacade> settingsSupplier, Supplier<VirtualKeyboard> keyboardSupplier) {
        this.settingsSupplier = settingsSupplier;
        this.keyboardSupplier = keyboardSupplier;
    }

    @Override
    public VirtualKeyboardOpener initialize() throws Exception {
        final SettingsFacade settings = settingsSupplier.get();
        // Used in place of the real keyboard whenever the show-keyboard setting is off.
        final Supplier<VirtualKeyboard> noVirtualKeyboard = new StubSupplier(VirtualKeyboard.class);

        final Supplier<VirtualKeyboard> virtualKeyboardSupplier = new Supplier<VirtualKeyboard>() {
            @Override
            public VirtualKeyboard get() {
                if (settings.isShowVirtualKeyboard()) {
                    return keyboardSupplier.get();
                }
                return noVirtualKeyboard.get();
            }
        };

        final Supplier<Theme> themeSupplier = new Supplier<Theme>() {
            @Override
            public Theme get() {
                // Only the light and dark theme constants are handled; any other value throws
                // IllegalStateException when a theme is requested, not during initialization.
                switch (settings.getTheme()) {
                    case SettingsFacade.LIGHT_THEME:
                        return new WhiteTheme();
                    case SettingsFacade.DARK_THEME:
                        return new DarkTheme();
                    default:
                        throw new IllegalStateException("unknown theme");
                }
            }
        };

        Predicate<Node> isTextInputButNotDatePicker = new Predicate<Node>() {
            @Override
            public boolean apply(@Nullable Node input) {
                // Accepts text input controls except those whose parent is a DatePicker and except
                // CustomizedNumberField; a null node fails the first instanceof test and is
                // rejected.
                return input instanceof TextInputControl && !(input.getParent() instanceof DatePicker) && !(input instanceof CustomizedNumberField);
            }
        };

        return new VirtualKeyboardOpener(
                virtualKeyboardSupplier,
                themeSupplier,
                new ReferenceSupplier<Predicate<Node>>(isTextInputButNotDatePicker));
    }
}
