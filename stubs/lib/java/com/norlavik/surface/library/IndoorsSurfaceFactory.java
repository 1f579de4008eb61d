/*
 * Stand-in for the indoor-positioning SDK's IndoorsSurfaceFactory (the SDK cannot be had): builds
 * the map surface fragment from a painter configuration and the settings of the SDK instance the
 * fragment joins.
 */
package com.norlavik.surface.library;

import com.norlavik.library.IndoorsFactory;

public class IndoorsSurfaceFactory {

    public IndoorsSurfaceFactory() {
    }

    public static class Builder {
        private SurfacePainterConfiguration configuration;
        private IndoorsFactory.Builder indoorsBuilder;

        public Builder setSurfacePainterConfiguration(SurfacePainterConfiguration configuration) {
            this.configuration = configuration;
            return this;
        }

        public Builder setIndoorsBuilder(IndoorsFactory.Builder indoorsBuilder) {
            this.indoorsBuilder = indoorsBuilder;
            return this;
        }

        public IndoorsSurfaceFragment build() {
            IndoorsSurfaceFragment fragment = new IndoorsSurfaceFragment();
            fragment.setUp(configuration, indoorsBuilder);
            return fragment;
        }
    }
}
