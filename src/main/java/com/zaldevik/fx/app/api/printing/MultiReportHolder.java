/*
 * Wraps several report holders in one JSON-bindable bean; the list starts empty, so a fresh
 * instance or JSON lacking the holders property gives no holders rather than null.
 */
package com.zaldevik.fx.app.api.printing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MultiReportHolder {

    public MultiReportHolder() {

    }

    public List<BaseReportHolder> getHolders() {
        return holders;
    }

    public void setHolders(List<BaseReportHolder> holders) {
        this.holders = holders;
    }

    private List<BaseReportHolder> holders = new ArrayList<BaseReportHolder>();

}
