/*
 * Fills version gaps in a coverage table at three levels (policy, insured object and coverage) by
 * copying rows forward from the nearest earlier version that has them. A source table lists each
 * policy's versions, with inancaco as their ordering value. At each level, the expected keys are
 * left-joined against the rows present. A last-non-null window then finds the preceding version
 * with data, whose rows are copied under the missing version with new idmd5, sistorig and
 * fechaaud. Each level checks against the base plus all earlier fills, and only generated rows
 * with esmct = 'V' overwrite the destination table.
 */
import org.apache.spark.sql._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.expressions.Window

object CoberturasDC_Relleno {
  def main(args:Array[String]) {

    println("Relleno de taller de producto para coberturas.")
    try {
      val spark = SparkSession.builder
        .appName("GMM_DLK_TallerProducto_Relleno_Coberturas")
        .enableHiveSupport()
        .getOrCreate()

      // Six positional arguments are read inside the try: source schema and table, destination
      // schema, base table, output table and ramo; a missing one throws, is printed and rethrown.
      val esquemaOrigen = args(0)
      val tablaOrigen = args(1)
      val esquemaDestino = args(2)
      val tablaBase = args(3)
      val tablaDestino = args(4)
      val ramo = args(5)

      // Distinct policy, inancaco and version triples whose product code starts with ramo; these
      // are the versions each policy should have, and inancaco orders them in every window below.
      val queryKcim06t = "select distinct cdnumpol, inancaco, ctvrspol from " + esquemaOrigen + "." + tablaOrigen + " where substr(cdprodte,1,1) = '" + ramo + "'"
      val querygmm_elemento = esquemaDestino + "." + tablaBase

      val kcim06tDF = spark.sql(queryKcim06t)
      val gmm_elementoBaseDF = spark.table(querygmm_elemento)

      // The left join keeps every source version, and num_poliza stays null only for versions with
      // no base row; matched versions repeat once per base row, which the later filter discards.
      val gmm_elementoDF = (kcim06tDF.as("06t")
        .join(gmm_elementoBaseDF.as("gmm").select(col("num_poliza"),col("num_version")), col("06t.cdnumpol") === col("gmm.num_poliza") && col("06t.ctvrspol") === col("gmm.num_version"), "left")
        )

      // With an ordering, the frame runs from the partition start to the current row, so the
      // ignoreNulls last gives the latest earlier version present in the base. Example: versions
      // 1, 2, 3 with only 2 present give 1 a null, later lost at the inner join, and 3 gets 2.
      val gmm_elemento_lastDF = (gmm_elementoDF
        .withColumn("version_correcta", last(col("num_version"), ignoreNulls = true)
            .over(Window.partitionBy(col("cdnumpol"))
            .orderBy(col("cdnumpol"), col("inancaco"), col("ctvrspol"))))
        .filter("num_poliza is null")
        .select(col("cdnumpol"), col("version_correcta"), col("ctvrspol"), col("num_poliza").as("num_poliza_alt"), col("num_version").as("num_version_alt")))

      // Copies every base row of version_correcta into the missing ctvrspol; the base num_version
      // is dropped before the rename to avoid two columns of that name. concat is null when any of
      // its six inputs is null, and idmd5 then is too.
      var gmm_elemento_rellenoDF = (gmm_elementoBaseDF.as("tabla_completa")
        .join(gmm_elemento_lastDF.as("versiones_correctas"), col("tabla_completa.num_poliza") === col("versiones_correctas.cdnumpol") && col("tabla_completa.num_version") === col("versiones_correctas.version_correcta"), "inner")
        .drop("num_poliza_alt")
        .drop("cdnumpol")
        .drop("version_correcta")
        .drop("num_version_alt")
        .drop("num_version")
        .withColumnRenamed("ctvrspol", "num_version")
        .drop("idmd5")
        .drop("fechaaud")
        .withColumn("idmd5", md5(concat(col("NUM_POLIZA"), col("NUM_VERSION"), col("cve_prod_tecnico"),
          col("cve_prod_comercial"), col("sec_objeto"), col("CVE_COBERTURA"))))
        .withColumn("sistorig", lit("INFO"))
        .withColumn("fechaaud", current_timestamp())
        )

      // Rebuilds columns in base schema order and types, with typed nulls for absent ones; union
      // pairs columns by position, so the unions below depend on this alignment.
      val tipoDatoPoliza = gmm_elementoBaseDF.schema.fields.map(
        campo => if (gmm_elemento_rellenoDF.columns.contains(campo.name)) {
          col(campo.name).cast(campo.dataType).alias(campo.name)
        } else {
          lit(null).cast(campo.dataType).alias(campo.name)
        }
      )

      val gmm_elemento_poliza_rellenoDF = gmm_elemento_rellenoDF.select(tipoDatoPoliza : _*)

      // Object gaps are checked against base plus policy fills, so an object copied into a filled
      // version counts as present there.
      val gmm_elemento_objetoDF = (gmm_elementoBaseDF.union(gmm_elemento_poliza_rellenoDF))

      // The inner join attaches inancaco and drops versions not in the selected ramo.
      val gmm_elemento_objeto_inancacoDF = (gmm_elemento_objetoDF.as("gmm_elemento_objeto")
        .join(kcim06tDF.as("06t"), col("gmm_elemento_objeto.num_poliza") === col("06t.cdnumpol") && col("gmm_elemento_objeto.num_version") === col("06t.ctvrspol"), "inner")
        .select(col("gmm_elemento_objeto.num_poliza"), col("gmm_elemento_objeto.num_version"), col("06t.inancaco"), col("gmm_elemento_objeto.sec_objeto"))
        )

      // Highest object number seen on the policy over all its versions, not per version.
      val gmm_elemento_objeto_asegMaxDF = (gmm_elemento_objeto_inancacoDF
        .withColumn("max_sec_objeto", max(col("sec_objeto"))
          .over(Window.partitionBy("num_poliza"))))

      // Turns the maximum into 1..n, e.g. 3 gives [1,2,3], so each version is expected to hold
      // every object number up to the policy maximum.
      val seqObjetos = udf((objetos: Integer) => (1 to objetos).toArray)

      // Distinct removes the repeats caused by one input row per coverage, leaving one expected
      // row per policy, version and object number.
      val gmm_elemento_objeto_secAsegDF = (gmm_elemento_objeto_asegMaxDF
        .withColumn("lista_obj", seqObjetos(col("max_sec_objeto")))
        .withColumn("sec_objeto_explode", explode(col("lista_obj")))
        .select(col("num_poliza"), col("inancaco"), col("num_version"), col("sec_objeto_explode"))
        .distinct())

      // num_version_huecos is null where the object is missing from that version. The window per
      // policy and object finds the latest earlier version holding it. Example: object 2 present
      // only in version 1 of versions 1, 2, 3 gives version_correcta 1 for both 2 and 3.
      val gmm_elemento_objeto_huecosDF = (gmm_elemento_objeto_secAsegDF.as("explode")
        .join(gmm_elemento_objeto_inancacoDF.as("huecos"), col("explode.num_poliza") === col("huecos.num_poliza") && col("explode.num_version") === col("huecos.num_version") && col("explode.sec_objeto_explode") === col("huecos.sec_objeto"), "left")
        .select(col("explode.num_poliza").as("num_poliza_alt"), col("explode.inancaco"), col("explode.num_version").as("num_version_alt"), col("explode.sec_objeto_explode"), col("huecos.num_version").as("num_version_huecos"))
        .withColumn("version_correcta", last(col("num_version_huecos"), ignoreNulls = true).over(Window.partitionBy((col("num_poliza_alt")), col("explode.sec_objeto_explode")).orderBy(col("num_poliza_alt"), col("explode.sec_objeto_explode"), col("explode.inancaco"), col("num_version_alt"))))
        .filter("num_version_huecos is null and version_correcta is not null")
        )

      // Copies each row of that object in version_correcta, with all its coverages, into the
      // missing version from num_version_alt.
      var gmm_elemento_objeto_joinDF = (gmm_elemento_objetoDF.as("tabla_completa")
        .join(gmm_elemento_objeto_huecosDF.as("versiones_correctas"), col("tabla_completa.num_poliza") === col("versiones_correctas.num_poliza_alt") && col("tabla_completa.num_version") === col("versiones_correctas.version_correcta") && col("tabla_completa.sec_objeto") === col("versiones_correctas.sec_objeto_explode"), "inner")
        .drop("num_poliza_alt")
        .drop("inancaco")
        .drop("version_correcta")
        .drop("sec_objeto_explode")
        .drop("num_version_huecos")
        .drop("num_version")
        .withColumnRenamed("num_version_alt", "num_version")
        .drop("idmd5")
        .drop("fechaaud")
        .withColumn("idmd5", md5(concat(col("NUM_POLIZA"), col("NUM_VERSION"), col("cve_prod_tecnico"),
          col("cve_prod_comercial"), col("sec_objeto"), col("CVE_COBERTURA"))))
        .withColumn("sistorig", lit("INFO"))
        .withColumn("fechaaud", current_timestamp()))

      val tipoDatoObjeto = gmm_elementoBaseDF.schema.fields.map(
        campo => if (gmm_elemento_objeto_joinDF.columns.contains(campo.name)) {
          col(campo.name).cast(campo.dataType).alias(campo.name)
        } else {
          lit(null).cast(campo.dataType).alias(campo.name)
        }
      )

      val gmm_elemento_objeto_rellenoDF = (gmm_elemento_objeto_joinDF.select(tipoDatoObjeto : _*))

      // Coverage gaps are checked against base plus both fill sets.
      val gmm_elemento_coberturaDF = (gmm_elementoBaseDF.union(gmm_elemento_poliza_rellenoDF).union(gmm_elemento_objeto_rellenoDF))

      // Información asegurado
      val gmm_elemento_cobertura_inancacoDF = (gmm_elemento_coberturaDF.as("gmm_elemento_cobertura")
        .join(kcim06tDF.as("06t"), col("gmm_elemento_cobertura.num_poliza") === col("06t.cdnumpol") && col("gmm_elemento_cobertura.num_version") === col("06t.ctvrspol"), "inner")
        .select(col("gmm_elemento_cobertura.num_poliza").as("num_poliza_cob"), col("gmm_elemento_cobertura.num_version").as("num_version_cob"), col("06t.inancaco"), col("gmm_elemento_cobertura.sec_objeto").as("sec_objeto_cob"), col("gmm_elemento_cobertura.cve_cobertura"))
        )

      // Coverage keys ever seen on the policy in the base table; every object in every version is
      // expected to carry all of them.
      val gmm_elemento_cobertura_listaCobDF = (gmm_elementoBaseDF
        .groupBy("num_poliza")
        .agg(collect_set("cve_cobertura").as("cve_cobertura_cob_lista"))
        )

      val gmm_elemento_cobertura_secCobDF = (gmm_elemento_cobertura_inancacoDF.as("base")
        .join(gmm_elemento_cobertura_listaCobDF.as("lista"), col("base.num_poliza_cob") === col("lista.num_poliza"), "inner")
        .drop("num_poliza")
        )

      // One row per existing coverage row and expected key; an object and version repeat once per
      // coverage it already holds, which the distinct below removes.
      val gmm_elemento_cobertura_secCobExplodeDF = (gmm_elemento_cobertura_secCobDF
        .withColumn("lista_cob", explode(col("cve_cobertura_cob_lista")))
        .select("num_poliza_cob", "inancaco","num_version_cob","sec_objeto_cob","lista_cob")
        )

      // num_version_vacio is null when that object in that version lacks the coverage.
      val gmm_elemento_cobertura_huecosDF =(gmm_elemento_cobertura_secCobExplodeDF.as("explode")
        .join(gmm_elemento_cobertura_inancacoDF.as("base"), col("explode.num_poliza_cob") === col("base.num_poliza_cob") && col("explode.num_version_cob") === col("base.num_version_cob") && col("explode.sec_objeto_cob") === col("base.sec_objeto_cob") && col("explode.lista_cob") === col("base.cve_cobertura"), "left")
        .select(col("explode.num_poliza_cob"), col("explode.inancaco"), col("explode.num_version_cob"),col("explode.sec_objeto_cob"), col("explode.lista_cob"), col("base.num_version_cob").as("num_version_vacio"))
        .distinct()
        )

      // Per policy, object and coverage, takes the latest earlier version holding the coverage;
      // gaps before its first appearance have no source and are filtered out.
      val gmm_elemento_cobertura_lastDF = (gmm_elemento_cobertura_huecosDF
        .withColumn("version_correcta", last(col("num_version_vacio"), ignoreNulls = true).over(Window.partitionBy((col("num_poliza_cob")), col("sec_objeto_cob"), col("lista_cob")).orderBy(col("num_poliza_cob"), col("sec_objeto_cob"), col("inancaco"), col("num_version_cob"))))
        .filter("num_version_vacio is null and version_correcta is not null")
        )

      // Copies the single coverage row from that version, relabelled with num_version_cob.
      var gmm_elemento_cobertura_joinDF = (gmm_elemento_coberturaDF.as("tabla_completa")
        .join(gmm_elemento_cobertura_lastDF.as("versiones_correctas"), col("tabla_completa.num_poliza") === col("versiones_correctas.num_poliza_cob") && col("tabla_completa.num_version") === col("versiones_correctas.version_correcta") && col("tabla_completa.sec_objeto") === col("versiones_correctas.sec_objeto_cob") && col("tabla_completa.cve_cobertura") === col("versiones_correctas.lista_cob"), "inner")
        .drop("num_poliza_cob")
        .drop("inancaco")
        .drop("version_correcta")
        .drop("sec_objeto_cob")
        .drop("num_version_vacio")
        .drop("num_version")
        .drop("lista_cob")
        .withColumnRenamed("num_version_cob", "num_version")
        .drop("idmd5")
        .drop("fechaaud")
        .withColumn("idmd5", md5(concat(col("NUM_POLIZA"), col("NUM_VERSION"), col("cve_prod_tecnico"),
          col("cve_prod_comercial"), col("sec_objeto"), col("CVE_COBERTURA"))))
        .withColumn("sistorig", lit("INFO"))
        .withColumn("fechaaud", current_timestamp()))

      // Same alignment to the base schema as for the policy and object fills.
      val tipoDatoCobertura = gmm_elementoBaseDF.schema.fields.map(
        campo => if (gmm_elemento_cobertura_joinDF.columns.contains(campo.name)) {
          col(campo.name).cast(campo.dataType).alias(campo.name)
        } else {
          lit(null).cast(campo.dataType).alias(campo.name)
        }
      )

      val gmm_elemento_cobertura_rellenoDF = (gmm_elemento_cobertura_joinDF.select(tipoDatoCobertura : _*))

      // Base rows are excluded, so the output holds only rows generated at the three levels.
      val gmm_elemento_finalDF = (gmm_elemento_poliza_rellenoDF.union(gmm_elemento_objeto_rellenoDF).union(gmm_elemento_cobertura_rellenoDF)
        )

      gmm_elemento_finalDF.filter("esmct = 'V'").write.mode("overwrite").saveAsTable(esquemaDestino+"."+tablaDestino)

    } catch {
      // Prints the exception and rethrows it so the job still fails.
      case e: Exception => {
        println("Exception caught: " + e)
        throw e
      }
    }
  }

}
