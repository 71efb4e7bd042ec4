/*
 * Gradle task that turns the AGConnect services config into Android string resources. `action()`
 * first asks the `ConfigFile` to process the file and reads its `configValues` map. It then
 * removes any entries named in the optional JSON-array filter. Next, it either passes the map
 * through `SecurityConfig.encrypt` or drops the api key and client secret. Finally, `writeFile`
 * renders the result to `values/values.xml` under `intermediateDir`. The setters must be called
 * when the task is wired up, and the annotated getters tell Gradle which inputs and output decide
 * whether the task reruns.
 */
package com.huawei.agconnect.agcp

import com.android.build.gradle.api.ApplicationVariant
import com.android.builder.model.ClassField
import com.google.common.base.Charsets
import com.google.common.io.Files
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.huawei.agconnect.crash.symbol.lib.log.AGCLogger
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.resources.TextResource
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

/**
 * Agconnect Plugin Task
 * Read the agconnect-services.json,and write the values.xml.
 */
class AGCPluginTask extends DefaultTask
{
    /**
     * Path of the api key field
     */
    private static final String API_KEY_PATH = '/client/api_key'

    /**
     * Path of the client secret field
     */
    private static final String CLIENT_SECRET_PATH = '/client/client_secret'

    /**
     * Config file.
     */
    private ConfigFile configFile

    /**
     * Target config values
     */
    private Map<String, ClassField> configValues

    /**
     * Target variant project.
     */
    private ApplicationVariant variant

    /**
     * Target project.
     */
    private Project project

    /**
     * variant adapter info.
     */
    private VersionAdapter versionAdapter

    /**
     * Output folder
     */
    private File intermediateDir

    private String packageNameXOR1

    private TextResource packageNameXOR2

    /**
     * Variant directory
     */
    private String variantDir

    /**
     * Flag to enable encryption
     */
    private boolean encryption = true

    /**
     * Filter the configuration fields
     */
    private String paramFilter

    // Declared as the task output; `writeFile` creates a `values` subfolder beneath this
    // directory.
    @OutputDirectory
    File getIntermediateDir()
    {
        return intermediateDir
    }

    void setIntermediateDir(File file)
    {
        this.intermediateDir = file
    }

    void setVariant(ApplicationVariant variant)
    {
        this.variant = variant
    }

    // Delegates to the wrapped `ConfigFile`, so `setConfigFile` must be called before Gradle reads
    // the task inputs.
    @InputFile
    File getConfigFile()
    {
        return configFile.getConfigFile()
    }

    void setConfigFile(ConfigFile input)
    {
        this.configFile = input
    }

    // Marked optional so a null value does not fail Gradle's input validation.
    @Input
    @Optional
    String getPackageNameXOR1()
    {
        return packageNameXOR1
    }

    @Input
    @Optional
    TextResource getPackageNameXOR2()
    {
        return packageNameXOR2
    }

    void setPackageNameXOR1(String value)
    {
        this.packageNameXOR1 = value
    }

    void setPackageNameXOR2(TextResource resource)
    {
        this.packageNameXOR2 = resource
    }

    @Input
    String getVariantDir()
    {
        return variantDir
    }

    void setVariantDir(String value)
    {
        this.variantDir = value
    }

    void setProject(Project project)
    {
        this.project = project
    }

    void setVersionAdapter(VersionAdapter adapter)
    {
        this.versionAdapter = adapter
    }

    // Defaults to true, and because it is an input, flipping it makes the task rerun.
    @Input
    boolean getEncryption()
    {
        return encryption
    }

    void setEncryption(boolean value)
    {
        this.encryption = value
    }

    @Input
    @Optional
    String getParamFilter()
    {
        return paramFilter
    }

    void setParamFilter(String value)
    {
        this.paramFilter = value
    }

    @TaskAction
    void action()
    {
        //Generate all key-value pairs.
        configFile.process()

        // Filtering and the plain-mode removals below change this map in place.
        configValues = configFile.configValues
        //delete params
        if(paramFilter != null && paramFilter != "")
        {
            JsonArray filters
            try
            {
                // Invalid JSON and valid JSON that is not an array both end up as null, and both
                // are reported by the single exception below.
                filters = (new JsonParser()).parse(paramFilter).getAsJsonArray()
            }
            catch(Exception e)
            {
                filters = null
            }

            if(filters == null)
            {
                throw new GradleException("ParamFilter is not a json array, please check the agcp attribute settings in the build.gradle file")
            }

            for(int i = 0;i < filters.size(); i++)
            {
                // Each element is passed through `ConfigParser.toName`, the same conversion used
                // for the key paths, so filter entries are written in path form such as
                // `/client/api_key`.
                String name = filters.get(i).getAsString()
                if(configValues.containsKey(ConfigParser.toName(name)))
                {
                    configValues.remove(ConfigParser.toName(name))
                }
                else
                {
                    // An unknown name only logs a warning. A name listed twice also warns the
                    // second time, because it was already removed.
                    AGCLogger.warn("Can not find the param '" + name  + "' in the agconnect-services.json")
                }
            }
        }

        //Encrypt the config values
        Map output
        // Any exception from `encrypt` is wrapped, so the build fails with its message.
        if(encryption)
        {
            try
            {
                output = SecurityConfig.encrypt(configValues)
            }
            catch(Exception e)
            {
                throw new GradleException("ERROR: Failed to protect the AGConnect-Config: " + e.message)
            }
        }
        else
        {
            // In plain mode these two entries are dropped before the map is written to the
            // resource file.
            configValues.remove(ConfigParser.toName(API_KEY_PATH))
            configValues.remove(ConfigParser.toName(CLIENT_SECRET_PATH))

            output = configValues
        }

        //Generate values.xml
        writeFile(output)
    }

    /**
     * Write values.xml.
     */
    void writeFile(Map<String, ClassField> values)
    {
        // Each key becomes a string resource name and the `ClassField` value becomes its text.
        // `translatable="false"` tells Android lint not to expect translations.
        StringBuilder sb = new StringBuilder(256)
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<resources>\n")
        for (Map.Entry entry : values.entrySet())
        {
            String key = entry.key
            sb.append("    <string name=\"").append(key).append("\" translatable=\"false\"")
            sb.append('>').append(entry.value.value).append("</string>\n")
        }
        sb.append("</resources>\n")

        File outputFolder = new File(intermediateDir, "values")
        // The folder is created only when missing, and a failed `mkdirs` stops the build.
        if (!outputFolder.exists() && !outputFolder.mkdirs())
        {
            throw new GradleException("Failed to create folder: " + outputFolder)
        }
        // The file is rewritten on every run in UTF-8, matching the encoding declared in the XML
        // header.
        Files.asCharSink(new File(outputFolder, "values.xml"), Charsets.UTF_8).write(sb.toString())
    }
}
