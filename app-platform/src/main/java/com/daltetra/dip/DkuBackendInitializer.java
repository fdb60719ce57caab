/*
 * Defines the Spring configuration for the backend: an empty root context configuration, a marker
 * annotation, and the dispatcher servlet configuration. The dispatcher configuration extends
 * WebMvcConfigurationSupport directly, so its overrides replace Spring MVC's usual setup. It
 * chooses the message converters, the default content type, the interceptors, request parameter
 * conversion, trailing-slash matching and the multipart resolver.
 */
package com.daltetra.dip;

import com.daltetra.dip.server.DkuStandardServletMultipartResolver;
import com.daltetra.dip.server.SlowAndFailInterceptor;
import com.daltetra.dip.server.controllers.RequestParamJsonConverter;
import com.daltetra.dip.server.controllers.RequestResponseBodyJsonConverter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.format.support.DefaultFormattingConversionService;
import org.springframework.format.support.FormattingConversionService;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport;

public class DkuBackendInitializer
{
    // Spring configuration to setup the root Spring context (e.g. services context)
    @Configuration
    public static class RootContextConfiguration {
        // Nothing to configure here
    }

    // Marks configurations that belong to the dispatcher servlet context rather than the root context
    @Target({ElementType.TYPE})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface NotInRootContext
    {

    }

    @NotInRootContext
    @EnableAspectJAutoProxy // Enable AspectJ @Aspect Annotation
    @Configuration
    public static class DispatcherServletConfiguration extends WebMvcConfigurationSupport {
        @Override
        // Use RequestResponseBodyJsonConverter instead of the default MappingJackson2HttpMessageConverter, and exclude XML
        public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
            // Spring adds its default converters only when this list is left empty. So once the
            // custom JSON converter is added, the defaults have to be appended explicitly. Adding
            // it first makes it the converter consulted first for JSON.
            converters.add(new RequestResponseBodyJsonConverter());
            addDefaultHttpMessageConverters(converters);
            // Removal comes after the defaults are added because that is the step that can bring
            // in the Jackson XML converter.
            converters.removeIf((converter) -> converter instanceof MappingJackson2XmlHttpMessageConverter);
        }

        @Override
        public void configureContentNegotiation(ContentNegotiationConfigurer configurer) {
            // A request whose accepted type cannot be determined is answered as JSON.
            configurer.defaultContentType(MediaType.APPLICATION_JSON);
        }

        @Override
        public void addInterceptors(InterceptorRegistry registry) {
            // The interceptor is added for every handler mapping this configuration builds.
            registry.addInterceptor(new SlowAndFailInterceptor());
        }

        @Override
        // Use RequestParamJsonConverter instead of the default converter
        public FormattingConversionService mvcConversionService() {
            // With false, the default formatters, such as the annotation-driven number and date
            // formatters, are not registered, though the default converters still are.
            DefaultFormattingConversionService conversionService = new DefaultFormattingConversionService(false);
            conversionService.addConverter(new RequestParamJsonConverter());
            return conversionService;
        }

        @Override
        public void configurePathMatch(PathMatchConfigurer configurer) {
            // A request for "/x/" then matches a handler mapped to "/x".
            configurer.setUseTrailingSlashMatch(true);
        }

        @Bean
        public MultipartResolver multipartResolver() {
            // The method name makes the bean name multipartResolver, which is the name
            // DispatcherServlet looks up.
            return new DkuStandardServletMultipartResolver();
        }
    }
}
