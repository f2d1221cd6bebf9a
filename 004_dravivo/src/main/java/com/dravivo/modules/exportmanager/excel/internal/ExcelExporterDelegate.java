package com.dravivo.modules.exportmanager.excel.internal;

import com.dravivo.core.CoreException;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelGrid;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.List;

/** Writes grids, or the results of OQL queries, as an .xls workbook into a file document. */
public interface ExcelExporterDelegate {
	IDravivoObject generateXLS(IContext context, IDravivoObject document, String template, List<IExcelGrid> grids) throws CoreException;

	IDravivoObject generateXLS(IContext context, IDravivoObject document, String template, List<String> queries, boolean autoresize,
			List<String> csvHeader) throws CoreException;

	IExcelGrid createExcelGrid();
}
